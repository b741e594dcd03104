package info.obvobex.lib.jobs

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import info.obvobex.lib.jobs.models.Recurrence

@ColorInt
fun Context.accentColor(): Int = fetchColorResource(R.attr.colorAccent)

/**
 * Reads one color attribute from the current theme; yields 0 if the attribute is not set.
 */
fun Context.fetchColorResource(@AttrRes res: Int): Int {
    val typedValue = TypedValue()
    val array = obtainStyledAttributes(typedValue.data, intArrayOf(res))
    val color = array.getColor(0, 0)

    // Recycle only after getColor, since the value is read from the array.
    array.recycle()

    return color
}

/**
 * Returns null for a null receiver, a missing interval, or an interval below 1.
 */
fun Recurrence?.getRecurrenceText(context: Context): String? {
    if (this?.interval == null || this.interval!! < 1) return null
    // Frequency codes: 1 hourly, 2 daily, 5 weekdays, 3 weekly, anything else monthly
    val frequency = if (this.interval == 1) {
        val frequency = when (this.frequency) {
            1 -> context.getString(R.string.recurrence_hour)
            2 -> context.getString(R.string.recurrence_day)
            5 -> context.getString(R.string.recurrence_weekday)
            3 -> context.getString(R.string.recurrence_week)
            else -> context.getString(R.string.recurrence_month)
        }
        "${context.getString(R.string.repeat)} $frequency"
    } else {
        // Other intervals name the count, e.g. interval 3 and frequency 2 give "repeat every 3"
        // plus the plural day unit.
        val frequency = when (this.frequency) {
            1 -> context.getString(R.string.recurrence_hours)
            2 -> context.getString(R.string.recurrence_days)
            5 -> context.getString(R.string.recurrence_weekdays)
            3 -> context.getString(R.string.recurrence_weeks)
            else -> context.getString(R.string.recurrence_months)
        }
        "${context.getString(R.string.repeat_every)} ${this.interval} $frequency"
    }
    val builder = StringBuilder(frequency)
    // With no end date the text stays open-ended.
    this.endDate?.let {
        builder.append(" ")
        builder.append(context.getString(R.string.until))
        builder.append(" ")
        builder.append(it.toString("MMMM dd, yyyy"))
    }
    return builder.toString()
}
