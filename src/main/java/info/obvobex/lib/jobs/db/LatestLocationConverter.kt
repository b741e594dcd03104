/*
 * Lets Room keep a LatestLocation in one text column by turning it into JSON with Gson and back. A
 * null value passes through as null in both directions.
 */
package info.obvobex.lib.jobs.db

import androidx.room.TypeConverter

import com.google.gson.Gson

import info.obvobex.lib.jobs.models.LatestLocation

class LatestLocationConverter {
    @TypeConverter
    fun toLatestLocation(value: String?): LatestLocation? {
        return value?.let { Gson().fromJson(it, LatestLocation::class.java) }
    }

    @TypeConverter
    fun toJson(location: LatestLocation?): String? {
        // Stored as JSON text, e.g. {"latitude":-34.6,"longitude":-58.4,"timestamp":1700000000}.
        return location?.let { Gson().toJson(it) }
    }
}
