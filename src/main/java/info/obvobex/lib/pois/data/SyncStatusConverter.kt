/*
 * Converts SyncStatus to and from its Int column for Room. Because it is a provided converter, an
 * instance must be passed to the database builder.
 */
package info.obvobex.lib.pois.data

import androidx.room.ProvidedTypeConverter
import androidx.room.TypeConverter

@ProvidedTypeConverter
internal class SyncStatusConverter {

    // Unmapped values fall back to UNKNOWN
    @TypeConverter
    fun fromInt(value : Int) : SyncStatus = SyncStatus.values().firstOrNull { it.value == value } ?: SyncStatus.UNKNOWN

    /**
     * Round-trips every constant: PENDING is stored as 2, and 2 reads back as PENDING.
     */
    @TypeConverter
    fun toInt(status : SyncStatus) : Int = status.value
}
