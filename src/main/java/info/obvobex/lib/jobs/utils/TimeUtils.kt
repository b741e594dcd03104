package info.obvobex.lib.jobs.utils

import java.util.Calendar

object TimeUtils {

    /**
     * Hours and minutes, like "2h 5m", or only minutes under an hour, like "45m".
     */
    fun shortDurationStr(seconds: Int): String {
        val hours = seconds / 3600
        val minutes = seconds % 3600 / 60
        return if (hours > 0) "${hours}h ${minutes}m" else "${minutes}m"
    }

    /**
     * Hours and minutes in words, like "1 hour 30 minutes"; a zero part is left out, and under a
     * minute gives "0 minutes".
     */
    fun generateDurationStr(seconds: Int): String {
        val hours = seconds / 3600
        val minutes = seconds % 3600 / 60
        return when {
            hours == 0 -> minutes.toDurationStr("minutes")
            minutes == 0 -> hours.toDurationStr("hours")
            else -> "${hours.toDurationStr("hours")} ${minutes.toDurationStr("minutes")}"
        }
    }
}

fun Int.toDurationStr(unitStr: String): String {
    // For 1, the last character of unitStr is dropped: 1.toDurationStr("hours") gives "1 hour",
    // while 3 gives "3 hours".
    return if (this == 1) {
        "$this ${unitStr.toSingle()}"
    } else {
        "$this $unitStr"
    }
}

private fun String.toSingle(): String {
    // Throws on an empty string, because substring(0, -1) is out of range.
    return this.substring(0, this.length - 1)
}

/**
 * Sets the calendar to the start of its day and returns it.
 */
fun Calendar.midnight(): Calendar {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
    return this
}
