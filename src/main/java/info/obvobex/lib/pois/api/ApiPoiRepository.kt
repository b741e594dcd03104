/*
 * Flattens an ApiPoi into a map of string values keyed by field name. Coordinates get seven
 * decimals and a dot separator and are capped at 15 characters, then toStringMap turns every value
 * into text and filters out the empty ones. ApiPoiRepository declares the server lookups for
 * addresses, images and single places.
 */
package info.obvobex.lib.pois.api

import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiImage
import info.obvobex.lib.pois.network.ApiPoi

public fun ApiPoi.toMap(
    includeNullValues: Boolean = false,
): Map<String, String> {

    // String.format follows the default locale, so a comma locale gives "13,4050000"; the replace
    // turns it into "13.4050000". Longitude becomes x and latitude becomes y.
    val pair = (String.format("%.7f", (this.longitude)).replace(",", ".")) to (String.format("%.7f", (this.latitude)).replace(
        ",",
        "."
    ))
    val x: String
    val y: String
    // Coordinates are truncated to at most 15 characters
    if (pair.first.length > 15) {
        x = pair.first.substring(0, 15)
    } else {
        x = pair.first
    }
    if (pair.second.length > 15) {
        y = pair.second.substring(0, 15)

    } else
        y = pair.second

    return mapOf(
        "name" to name,
        "use_as_address" to (if (useAsAddress == true) 1 else 0),
        "radius" to radius,
        "is_round" to isRound,
        "x" to x,
        "y" to y,
        "contact" to contact,
        "group_id" to groupId,
        "corners" to corners,
        "remote_id" to remoteId,
        "area" to area,

        ).toStringMap(includeNullValues = includeNullValues)

}

public fun Map<String, Any?>.toStringMap(
    includeNullValues: Boolean = false,
): Map<String, String> {
    // A null value becomes the text "null" and is dropped unless includeNullValues is set. Empty
    // strings are dropped in every case.
    return map { it.key to it.value.toString() }.filterNot {
        (!includeNullValues && it.second == "null") ||
                it.second == ""
    }.toMap()
}

/**
 * The server's places, as the POI screens reach them.
 */
interface ApiPoiRepository {
    suspend fun fetchAddress(latitude: Double, longitude: Double): String?

    suspend fun getImagesForPoi(localPoiId: Long): List<PoiImage>

    /** Blocking network call */
    fun getSinglePoi(serverId: Long): Poi?
}
