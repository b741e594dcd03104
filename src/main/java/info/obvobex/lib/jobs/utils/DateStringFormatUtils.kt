/*
 * Turns a Date into a short label for display: a time, a today or yesterday string resource, a
 * weekday, a month or a year. The choice depends on how far the date lies from now, or from
 * today's midnight. Each method computes a millisecond difference and compares day-of-month
 * numbers read from a reused Calendar. A when then returns its first matching branch, so branch
 * order decides overlapping cases. All formatters use the default locale.
 */
package info.obvobex.lib.jobs.utils

import android.content.Context
import info.obvobex.lib.jobs.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs

object DateStringFormatUtils {

    /**
     * 86,400,000 ms; the Int product fits before it is stored as Long.
     */
    private const val ONE_DAY: Long = 1000 * 60 * 60 * 24

    private const val TWO_DAYS: Long = ONE_DAY + ONE_DAY

    private const val ONE_WEEK: Long = ONE_DAY * 7

    /**
     * This is 364 days in ms. The Int product 31,449,600 is widened to Long before the
     * multiplication by 1000, which would overflow Int.
     */
    private const val ONE_YEAR: Long = (24 * 60 * 60 * 364).toLong() * 1000

    /**
     * diff is now minus date, so past dates are positive. Example at 10:00 on the 15th: 08:00 that
     * day gives "08:00 hrs", 20:00 on the 14th gives yesterday, 02:00 on the 16th gives "N/A", and
     * three days back gives the weekday.
     */
    fun shortDate(date: Date, context: Context): String {
        val now = Date()
        val yesterday = Date(now.time - (ONE_DAY))

        val diff = now.time - date.time

        // One Calendar is reused; each timeInMillis assignment replaces the moment, so only the
        // day numbers read in between are kept.
        val calendar = Calendar.getInstance()

        calendar.timeInMillis = now.time
        val dayOfNow = calendar.get(Calendar.DAY_OF_MONTH)

        calendar.timeInMillis = date.time
        val dayOfDate = calendar.get(Calendar.DAY_OF_MONTH)

        calendar.timeInMillis = yesterday.time
        val dayOfYesterday = calendar.get(Calendar.DAY_OF_MONTH)

        val locale = Locale.getDefault()

        // Only day-of-month is compared, not month or year; the abs(diff) under a day keeps a
        // same-numbered day of another month out of the first branch.
        return when {
            // Within today
            dayOfDate == dayOfNow && abs(diff) < ONE_DAY -> {
                // Time, like 10:50 hrs
                val formatter = SimpleDateFormat("HH:mm", locale)
                "${formatter.format(date)} hrs"
            }
            // Date is within the last 48 hrs and is at yesterday's date
            diff > 0 && diff < TWO_DAYS && dayOfDate == dayOfYesterday -> {
                // If the date is yesterday, say yesterday
                context.getString(R.string.yesterday)
            }
            // If less than 24 hrs in the future and not today, just say N/A
            diff < 0 && dayOfDate != dayOfNow && abs(diff) < ONE_DAY -> {
                "N/A"
            }
            // If within one week, show day of week, like Monday
            diff > 0 && diff < ONE_WEEK -> {
                val formatter = SimpleDateFormat("EEEE", locale)
                formatter.format(date)
            }
            // Over a year of difference, only return the year
            diff > 0 && diff > ONE_YEAR -> {
                val formatter = SimpleDateFormat("yyyy", locale)
                formatter.format(date)
            }
            // Return Month
            else -> {
                // Reached by past dates from a week up to 364 days old, and by future dates more
                // than a day ahead.
                val formatter = SimpleDateFormat("MMMM", locale)
                formatter.format(date)
            }
        }
    }

    @JvmStatic
    fun shortRelativeToToday(context: Context, date: Date, includeTime: Boolean = false): String {
        // diff is measured from today's midnight rather than the current time, so any moment later
        // today gives a negative diff.
        val todayCalendar = Calendar.getInstance().midnight()

        val diff = todayCalendar.timeInMillis - date.time

        val todayCalDay = todayCalendar.get(Calendar.DAY_OF_MONTH)

        // Today's day number must be read before stepping back one day. The same calendar is then
        // moved onto the date itself.
        todayCalendar.add(Calendar.DAY_OF_YEAR, -1)

        val yesterdayCalDay = todayCalendar.get(Calendar.DAY_OF_MONTH)

        todayCalendar.timeInMillis = date.time

        val dateCalDay = todayCalendar.get(Calendar.DAY_OF_MONTH)

        val locale = Locale.getDefault()

        // The leading space lets the time be appended straight after each label, giving e.g. "
        // 03:15 PM" in an English locale.
        val time = if (includeTime) SimpleDateFormat(" hh:mm a", locale).format(date) else ""

        // Example: 20:00 yesterday gives a diff of 4 h and matches yesterday's day number. Exactly
        // midnight gives a diff of 0 and lands in the today branch, since the yesterday and
        // weekday branches start at 1.
        return when {
            // Today
            abs(diff) < ONE_DAY && dateCalDay == todayCalDay -> {
                context.getString(R.string.today) + time
            }
            // Yesterday
            (1 <= diff && diff < TWO_DAYS) && dateCalDay == yesterdayCalDay -> {
                context.getString(R.string.yesterday) + time
            }
            // Less than a day after today's midnight, just say N/A
            (diff < 0) && abs(diff) < ONE_DAY -> {
                "N/A"
            }
            // If within one week, show day of week, like Monday
            (1 <= diff && diff < ONE_WEEK) -> {
                // capitalize uppercases the first character, since some locales produce lowercase
                // weekday and month names.
                SimpleDateFormat("EEEE", locale).format(date).capitalize() + time
            }
            // Over a year ago, show the full date
            diff > ONE_YEAR -> {
                SimpleDateFormat("yyyy-MMM-dd", locale).format(date) + time
            }
            // Month and day
            else -> {
                SimpleDateFormat("MMM-dd", locale).format(date).capitalize() + time
            }
        }
    }

    /**
     * Uses the same branch rules as shortRelativeToToday, but every label except "N/A" ends with
     * the jobs_lib_at string and a 12-hour time; the date gets its own Calendar.
     */
    fun relativeToToday(context: Context, date: Date): String {
        val todayCalendar = Calendar.getInstance().midnight()

        val dateCalendar = Calendar.getInstance()

        val currentTime = todayCalendar.time

        val diff = currentTime.time - date.time

        val todayCalDay = todayCalendar.get(Calendar.DAY_OF_MONTH)

        dateCalendar.timeInMillis = date.time

        val dateCalDay = dateCalendar.get(Calendar.DAY_OF_MONTH)

        todayCalendar.add(Calendar.DAY_OF_YEAR, -1)

        val yesterdayCalDay = todayCalendar.get(Calendar.DAY_OF_MONTH)

        val locale = Locale.getDefault()

        return when {
            // Today
            abs(diff) < ONE_DAY && dateCalDay == todayCalDay -> {
                val formatter = SimpleDateFormat(" hh:mm a", locale)

                "${context.getString(R.string.today)} ${context.getString(R.string.jobs_lib_at)}${formatter.format(date)}"
            }
            // Yesterday
            (1 <= diff && diff < TWO_DAYS) && dateCalDay == yesterdayCalDay -> {
                val formatter = SimpleDateFormat(" hh:mm a", locale)

                "${context.getString(R.string.yesterday)} ${context.getString(R.string.jobs_lib_at)}${formatter.format(date)}"
            }
            // Less than a day after today's midnight, just say N/A
            (diff < 0) && abs(diff) < ONE_DAY -> {
                "N/A"
            }
            // If within one week, show day of week, like Monday
            (1 <= diff && diff < ONE_WEEK) -> {
                val formatter = SimpleDateFormat("EEEE", locale)
                val formatter2 = SimpleDateFormat(" hh:mm a", locale)

                formatter.format(date).capitalize() +
                        " " + context.getString(R.string.jobs_lib_at) +
                        formatter2.format(date)
            }
            // Over a year ago, show the full date
            diff > ONE_YEAR -> {
                val formatter = SimpleDateFormat("dd/MMMM/yyyy", locale)
                val formatter2 = SimpleDateFormat(" hh:mm a", locale)

                formatter.format(date) +
                        " " + context.getString(R.string.jobs_lib_at) +
                        formatter2.format(date)
            }
            // Month and day
            else -> {
                val formatter = SimpleDateFormat("MMMM dd", locale)
                val formatter2 = SimpleDateFormat(" hh:mm a", locale)

                formatter.format(date).capitalize() +
                        " " + context.getString(R.string.jobs_lib_at) +
                        formatter2.format(date)
            }
        }
    }

    /**
     * Builds today's midnight by hand, the same steps as Calendar.midnight(). Dates more than 364
     * days before it show the year; all others, future ones included, show weekday, day and month
     * without a year.
     */
    fun relativeFull(date: Date): String {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val today = Date(calendar.timeInMillis)

        val diff = today.time - date.time

        val locale = Locale.getDefault()


        return when {
            // Over a year of difference
            diff > 0 && diff > ONE_YEAR -> {
                val formatter = SimpleDateFormat("EEE dd, MMM yyyy", locale)
                formatter.format(date)
            }
            // Return Month
            else -> {
                val formatter = SimpleDateFormat("EEE dd, MMMM", locale)
                formatter.format(date)
            }
        }
    }
}
