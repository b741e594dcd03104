/*
 * Lets Room store Joda LocalDateTime values as Long epoch numbers through the models'
 * epochToLocalDateTime and toEpoch extensions, passing nulls through both ways.
 */
package info.obvobex.lib.jobs.db

import androidx.room.TypeConverter

import info.obvobex.lib.jobs.models.epochToLocalDateTime
import info.obvobex.lib.jobs.models.toEpoch

import org.joda.time.LocalDateTime

internal class LocalDateTimeConverter {
    @TypeConverter
    fun toLocalDate(epoch: Long?): LocalDateTime? {
        return epoch?.epochToLocalDateTime()
    }

    @TypeConverter
    fun toEpoch(date: LocalDateTime?): Long? {
        return date?.toEpoch()
    }
}
