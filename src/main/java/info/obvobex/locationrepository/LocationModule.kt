package info.obvobex.locationrepository

/**
 * Implemented by the application that offers location to the libraries.
 */
interface LocationModule {
    val locationRepository: LocationRepository
}
