/*
 * Connects the Huawei fused location client to StsaLocationManager. Each request builds a
 * high-accuracy request and wraps the app listener in an HMS callback, which converts, logs and
 * forwards each result on the main looper. A map keyed by listener stores the client and callback
 * pair, so removeUpdates can unregister exactly what was registered. Asking again with the same
 * listener first cancels its earlier registration.
 */
package info.obvobex.locationrepository.providers.hms

import android.content.Context
import android.os.Looper

import com.huawei.hms.location.FusedLocationProviderClient
import com.huawei.hms.location.LocationRequest
import com.huawei.hms.location.LocationResult
import com.huawei.hms.location.LocationServices

import info.obvobex.lib.log.Logger
import info.obvobex.locationrepository.LocationCallback
import info.obvobex.locationrepository.PlainLocation
import info.obvobex.locationrepository.providers.StsaLocationManager
import info.obvobex.locationrepository.providers.UseProvider
import info.obvobex.locationrepository.toPlainLocation

class HmsLocationManager(val context: Context) : StsaLocationManager {
    /**
     * One entry per app listener, holding the client and HMS callback needed later to stop that
     * listener's updates.
     */
    private val callbackAndProviderMap: MutableMap<LocationCallback, ClientListener> = HashMap()

    override
    fun requestLocationUpdates(
        useProvider: UseProvider?,
        minTimeFilter: Long,
        minTimeGpsProvider: Long,
        minTimeNetProvider: Long,
        minDistance: Float,
        listener: LocationCallback?,
        forwardProviderReadings: Boolean,
        logger: Logger?
    ) {
        requireNotNull(useProvider) { "useProvider can't be null" }
        requireNotNull(listener) { "listener can't be null" }

        if (callbackAndProviderMap.containsKey(listener)) {
            removeUpdates(listener)
        }

        val fusedClient = LocationServices.getFusedLocationProviderClient(context)
        // minTimeFilter becomes the regular interval and minTimeGpsProvider the fastest interval
        // between deliveries.
        val request = LocationRequest().setInterval(minTimeFilter)
            .setFastestInterval(minTimeGpsProvider)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)

        val callback = object : com.huawei.hms.location.LocationCallback() {

            override fun onLocationResult(locationResult: LocationResult?) {
                if (locationResult != null) {
                    // Only lastLocation is passed on, so a result holding several locations still
                    // produces one onLocationChanged call.
                    val plainLocation = locationResult.lastLocation.toPlainLocation()
                    logRawLocation(logger, plainLocation)
                    listener.onLocationChanged(plainLocation)
                }
            }
        }
        fusedClient?.requestLocationUpdates(request, callback, Looper.getMainLooper())
        callbackAndProviderMap[listener] = ClientListener(fusedClient, callback)
    }

    override
    fun removeUpdates(listener: LocationCallback) {
        // For a listener that was never registered, remove returns null and nothing is
        // unregistered.
        callbackAndProviderMap.remove(listener)?.run { fusedLocationProviderClient.removeLocationUpdates(callback) }
    }

    private fun logRawLocation(logger: Logger?, location: PlainLocation) {
        logger?.d("Raw location:\n$location\n")
    }

    data class ClientListener(
        val fusedLocationProviderClient: FusedLocationProviderClient,
        val callback: com.huawei.hms.location.LocationCallback
    )
}
