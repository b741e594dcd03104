package info.obvobex.driverapp.utils

import org.json.JSONObject

object FormsUtils {

    /**
     * Sets "location.poi_id" in the responses JSON, where the upload reads it.
     */
    fun addPoiIdToResponse(responses: String, poiId: Long): String {
        val json = JSONObject(responses)
        val location = json.optJSONObject("location") ?: JSONObject().also { json.put("location", it) }
        location.put("poi_id", poiId)
        return json.toString()
    }
}
