/*
 * Room type converter that stores an ArrayList<Long> as one comma-separated string and turns null
 * or blank text back into an empty list.
 */
package info.obvobex.driverapp.data

import androidx.room.TypeConverter

class LongArrayListConverter {
    @TypeConverter
    fun toLongArrayList(value: String?): ArrayList<Long> {
        return if (value.isNullOrBlank()) ArrayList()
        else ArrayList(value.split(",").map { it.toLong() })

    }

    @TypeConverter
    fun toString(value: ArrayList<Long>?): String {
        // [1, 2, 3] gives "1,2,3"; an empty or null list gives "".
        return value?.fold(StringBuilder()) { acc, l ->
            if (acc.isNotEmpty()) acc.append(",")
            acc.append(l)
        }?.toString() ?: ""
    }
}
