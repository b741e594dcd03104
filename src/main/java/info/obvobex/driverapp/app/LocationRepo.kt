/*
 * Gives the location module a one-shot position from the platform's last known fixes and
 * continuous updates from one KalmanLocationManager. determineLocation reads LocationManager
 * directly. requestLocationUpdates and removeLocationUpdates both go through the same lazily
 * created provider, so updates are stopped by passing the same callback that started them.
 */
package info.obvobex.driverapp.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager

import androidx.core.app.ActivityCompat

import info.obvobex.lib.log.LogModule
import info.obvobex.locationrepository.LocationCallback
import info.obvobex.locationrepository.LocationRepository
import info.obvobex.locationrepository.PlainLocation
import info.obvobex.locationrepository.toPlainLocation
import info.obvobex.locationrepository.providers.UseProvider
import info.obvobex.locationrepository.providers.kalman.KalmanLocationManager

class LocationRepo(val context: Context): LocationRepository {
    private val locationProvider: KalmanLocationManager by lazy {
        KalmanLocationManager(
            context
        )
    }

    private val locationManager: LocationManager by lazy {
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    override fun determineLocation(
        suggestedLocation: PlainLocation?
    ): PlainLocation? {
        // Only fine location permission is checked; with coarse permission alone the result is
        // null, even when a suggested location was passed.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return null
        }

        val locationGPS: Location? = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        val locationNet: Location? = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

        // Prefers GPS, then network, then the suggestion, without comparing the age or accuracy of
        // the fixes.
        return if (locationGPS != null) {
            locationGPS.toPlainLocation()
        } else if (locationNet != null) {
            locationNet.toPlainLocation()
        } else suggestedLocation
    }

    override fun removeLocationUpdates(callback: LocationCallback) {
        locationProvider.removeUpdates(callback)
    }

    override fun requestLocationUpdates(
        interval: Long,
        fastestInterval: Long,
        callback: LocationCallback,
        minDistance: Float
    ) {
        // The logger is null unless the application object implements LogModule.
        val logger = (context.applicationContext as? LogModule)?.logger
        locationProvider.requestLocationUpdates(
            UseProvider.GPS_AND_NET,
            interval,
            fastestInterval,
            fastestInterval,
            minDistance,
            callback,
            true,
            logger
        )
    }
}
