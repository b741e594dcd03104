package info.obvobex.locationrepository.providers.kalman

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock

import info.obvobex.lib.log.Logger
import info.obvobex.locationrepository.LocationCallback
import info.obvobex.locationrepository.PlainLocation
import info.obvobex.locationrepository.providers.StsaLocationManager
import info.obvobex.locationrepository.providers.UseProvider
import info.obvobex.locationrepository.toPlainLocation

/**
 * Reads GPS and network locations from Android's LocationManager and delivers them smoothed by a
 * Kalman filter. The caller must hold the location permission.
 */
class KalmanLocationManager(val context: Context) : StsaLocationManager {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners: MutableMap<LocationCallback, ProviderListener> = HashMap()

    @SuppressLint("MissingPermission")
    override fun requestLocationUpdates(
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

        // A listener registered again starts over with a new filter.
        removeUpdates(listener)

        val providerListener = ProviderListener(listener, minTimeFilter, forwardProviderReadings, logger)
        // Readings arrive on the main looper, so the listener runs on the main thread.
        if (useProvider != UseProvider.NET) {
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, minTimeGpsProvider, minDistance, providerListener, Looper.getMainLooper()
            )
        }
        if (useProvider != UseProvider.GPS) {
            locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, minTimeNetProvider, minDistance, providerListener, Looper.getMainLooper()
            )
        }
        listeners[listener] = providerListener
    }

    override fun removeUpdates(listener: LocationCallback) {
        listeners.remove(listener)?.let { locationManager.removeUpdates(it) }
    }

    /**
     * Feeds the readings of both providers into one filter and passes the estimate on.
     */
    private class ProviderListener(
        val callback: LocationCallback,
        val minTimeFilter: Long,
        val forwardProviderReadings: Boolean,
        val logger: Logger?
    ) : LocationListener {
        private val filter = KalmanFilter()
        private var lastDelivery: Long? = null

        override fun onLocationChanged(location: Location) {
            val now = SystemClock.elapsedRealtime()
            val raw = location.toPlainLocation()
            logger?.d("Raw location:\n$raw\n")
            if (forwardProviderReadings) {
                callback.onLocationChanged(raw)
            }

            filter.update(location.latitude, location.longitude, location.accuracy, now)
            val last = lastDelivery
            if (last == null || now - last >= minTimeFilter) {
                lastDelivery = now
                callback.onLocationChanged(
                    PlainLocation(filter.latitude, filter.longitude, filter.accuracy, location.time, KALMAN_PROVIDER)
                )
            }
        }

        // Still called on Android before 11, where these have no default.
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }

    /**
     * Estimates the position in latitude and longitude with one variance in square metres. Each
     * reading's accuracy is its measurement noise; the variance grows with the time since the
     * last reading, as the vehicle may have moved.
     */
    private class KalmanFilter {
        var latitude = 0.0
        var longitude = 0.0
        private var variance = -1.0
        private var time = 0L

        val accuracy: Float
            get() = Math.sqrt(variance).toFloat()

        fun update(lat: Double, lng: Double, readingAccuracy: Float, timeMillis: Long) {
            // A reading without accuracy (0) would be trusted absolutely.
            val noise = Math.max(readingAccuracy.toDouble(), MIN_ACCURACY).let { it * it }
            if (variance < 0) {
                latitude = lat
                longitude = lng
                variance = noise
            } else {
                val elapsed = timeMillis - time
                if (elapsed > 0) {
                    variance += elapsed * PROCESS_NOISE * PROCESS_NOISE / 1000.0
                }
                val gain = variance / (variance + noise)
                latitude += gain * (lat - latitude)
                longitude += gain * (lng - longitude)
                variance *= 1 - gain
            }
            time = timeMillis
        }
    }

    companion object {
        const val KALMAN_PROVIDER = "kalman"

        // metres
        private const val MIN_ACCURACY = 1.0

        // metres per second, about a driving speed, so the estimate follows a moving vehicle
        private const val PROCESS_NOISE = 15.0
    }
}
