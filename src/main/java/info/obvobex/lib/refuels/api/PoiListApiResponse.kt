package info.obvobex.lib.refuels.api

import info.obvobex.lib.auth.StsaApiResponse

/**
 * Reply of the POI search: `{"success": …, "data": [{id, name, latitude, longitude, groupId, area,
 * remoteId}]}`.
 */
class PoiListApiResponse : StsaApiResponse() {
    var data: List<SearchedPoi>? = null

    // Defaults on every field give Gson a no-arg constructor, so a missing key keeps its default.
    data class SearchedPoi(
        val id: Long = 0,
        val name: String = "",
        val latitude: Double = 0.0,
        val longitude: Double = 0.0,
        val groupId: Long = 0,
        val area: Double = 0.0,
        val remoteId: String? = null,
    )
}
