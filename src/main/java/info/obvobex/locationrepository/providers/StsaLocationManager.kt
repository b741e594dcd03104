package info.obvobex.locationrepository.providers

import info.obvobex.lib.log.Logger
import info.obvobex.locationrepository.LocationCallback

interface StsaLocationManager {
    /**
     * Starts delivering locations to [listener], at most once per [minTimeFilter] ms, read from
     * the providers [useProvider] names with their own minimum times. With
     * [forwardProviderReadings] the providers' raw readings are delivered too.
     */
    fun requestLocationUpdates(
        useProvider: UseProvider?,
        minTimeFilter: Long,
        minTimeGpsProvider: Long,
        minTimeNetProvider: Long,
        minDistance: Float,
        listener: LocationCallback?,
        forwardProviderReadings: Boolean,
        logger: Logger?
    )

    fun removeUpdates(listener: LocationCallback)
}
