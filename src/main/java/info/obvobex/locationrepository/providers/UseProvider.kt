package info.obvobex.locationrepository.providers

/**
 * The Android location providers a location manager listens to.
 */
enum class UseProvider {
    GPS,
    NET,
    GPS_AND_NET
}
