/*
 * Checks that KalmanLocationManager passes a fix from Android's LocationManager to a
 * LocationCallback, and stops once removeUpdates is called. Robolectric's shadow LocationManager
 * injects GPS fixes, and the main looper is idled after each so callbacks posted there run before
 * the asserts. The first fix must keep its position and its 5 m accuracy but report
 * KALMAN_PROVIDER as its provider. The second fix, sent after removal, must not arrive, so the
 * list still holds one entry.
 */
package info.obvobex.locationrepository.providers.kalman

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper

import info.obvobex.locationrepository.LocationCallback
import info.obvobex.locationrepository.PlainLocation
import info.obvobex.locationrepository.providers.UseProvider

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KalmanLocationManagerTest {

    @Test
    fun aProviderFixReachesTheCallbackUntilUpdatesAreRemoved() {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = application.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val received = mutableListOf<PlainLocation?>()
        val callback = object : LocationCallback() {
            override fun onLocationChanged(location: PlainLocation?) {
                received.add(location)
            }
        }
        val manager = KalmanLocationManager(application)

        // Registered with GPS_AND_NET and the callback; simulateLocation then reaches whatever
        // listeners the manager registered.
        manager.requestLocationUpdates(UseProvider.GPS_AND_NET, 0, 0, 0, 0f, callback, false, null)
        shadowOf(locationManager).simulateLocation(fix(19.43, -99.13))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, received.size)
        assertEquals(19.43, received[0]!!.latitude, 1e-9)
        assertEquals(-99.13, received[0]!!.longitude, 1e-9)
        assertEquals(5f, received[0]!!.accuracy, 1e-3f)
        assertEquals(KalmanLocationManager.KALMAN_PROVIDER, received[0]!!.provider)

        manager.removeUpdates(callback)
        shadowOf(locationManager).simulateLocation(fix(19.44, -99.14))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, received.size)
    }

    /**
     * Builds a GPS fix with 5 m accuracy, stamped with the current time.
     */
    private fun fix(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        accuracy = 5f
        time = System.currentTimeMillis()
    }
}
