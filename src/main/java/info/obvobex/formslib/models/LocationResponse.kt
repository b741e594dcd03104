/*
 * Holds one location reading: coordinates, accuracy, GPS epoch and a point-of-interest id, with
 * the last two mapped from snake_case JSON keys.
 */
package info.obvobex.formslib.models

import com.google.gson.annotations.SerializedName

class LocationResponse(val latitude: Double,
                       val longitude: Double,
                       val accuracy: Float,
                       @SerializedName("gps_epoch") val gpsEpoch: Long,
                       @SerializedName("poi_id")val poiId: Long)
