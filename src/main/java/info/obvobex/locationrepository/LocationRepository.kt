package info.obvobex.locationrepository

interface LocationRepository {
    /**
     * The best location known now, or [suggestedLocation] when there is none.
     */
    fun determineLocation(suggestedLocation: PlainLocation?): PlainLocation?

    fun requestLocationUpdates(interval: Long, fastestInterval: Long, callback: LocationCallback, minDistance: Float)

    fun removeLocationUpdates(callback: LocationCallback)
}
