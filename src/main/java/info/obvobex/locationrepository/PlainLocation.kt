package info.obvobex.locationrepository

import android.location.Location

/**
 * A location fix without the Android class, so it prints and compares as plain data.
 *
 * @param accuracy in metres
 * @param time in milliseconds since the epoch
 */
data class PlainLocation(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val time: Long,
    val provider: String?
)

fun PlainLocation.toLocation(): Location = Location(provider).also {
    it.latitude = latitude
    it.longitude = longitude
    it.accuracy = accuracy
    it.time = time
}

fun Location.toPlainLocation(): PlainLocation = PlainLocation(latitude, longitude, accuracy, time, provider)
