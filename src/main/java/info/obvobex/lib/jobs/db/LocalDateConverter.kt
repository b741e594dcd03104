/*
 * Lets Room store Joda LocalDate values as "yyyy-MM-dd" text and read them back, passing nulls
 * through unchanged.
 */
package info.obvobex.lib.jobs.db

import androidx.room.TypeConverter

import org.joda.time.LocalDate

internal class LocalDateConverter {
    @TypeConverter
    fun toLocalDate(dateString: String?): LocalDate? {
        return dateString?.let { LocalDate.parse(it) }
    }

    @TypeConverter
    fun toDateString(date: LocalDate?): String? {
        return date?.toString("yyyy-MM-dd")
    }
}
