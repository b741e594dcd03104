package info.obvobex.locationrepository

/**
 * Receives the locations a [LocationRepository] or a location manager delivers.
 */
abstract class LocationCallback {
    abstract fun onLocationChanged(location: PlainLocation?)
}
