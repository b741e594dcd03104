/*
 * Date and time page that shows any saved response and lets the user pick a date and a time
 * through platform dialogs. Both dialogs edit one shared UTC calendar, and after each pick the
 * calendar goes to writeResult. The response holds a display string plus epoch seconds, which
 * onViewCreated reads back. The formatters and the calendar all use UTC, so the display and the
 * stored number agree. Subclasses override writeResult to change when and what is stored.
 */
package info.obvobex.formslib.wizard.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.TextView
import info.obvobex.formslib.R
import info.obvobex.formslib.wizard.model.DateTimePage
import info.obvobex.formslib.wizard.model.Page
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

open class DateTimeFragment<T : Page> : BaseFragment<T>() {

    /**
     * Both formats follow the device locale but use UTC, matching responseCalendar.
     */
    protected val dateFormat = SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault())
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
    protected val timeFormat = SimpleDateFormat("hh:mm aa", Locale.getDefault())
        .apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * These flags are set only by picks made in this fragment instance, not by a restored
     * response.
     */
    private var dateSet = false
    private var timeSet = false
    /**
     * Holds the picked value; it starts at the current instant, so any field not yet picked keeps
     * its current value.
     */
    private val responseCalendar = Calendar.getInstance().apply { timeZone = TimeZone.getTimeZone("UTC") }

    override fun getItemViewId() = R.layout.fragment_page_date_time

    companion object {
        fun create(key: String) = with(BaseFragment) { DateTimeFragment<DateTimePage>().withKey(key) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val page = this.page
        view.findViewById<TextView>(android.R.id.title)?.also {
            it.text = page.title
            it.movementMethod = ScrollingMovementMethod()
        }
        val dateStr = page.responseValue
        if (!TextUtils.isEmpty(dateStr)) {
            try {
                // The response is in epoch seconds, turned here into milliseconds, e.g.
                // "1700000040" becomes 1,700,000,040,000. A non-numeric value is only logged, and
                // the fields stay blank.
                val time = dateStr.toLong() * 1000
                view.findViewById<TextView>(R.id.txtDate)?.text = dateFormat.format(time)
                view.findViewById<TextView>(R.id.txtTime)?.text = timeFormat.format(time)
                responseCalendar.timeInMillis = time
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        }
        view.findViewById<TextView>(R.id.txtDate)?.setOnClickListener {
            showDateDialog()
        }
        view.findViewById<TextView>(R.id.txtTime)?.setOnClickListener {
            showTimeDialog()
        }
    }

    private fun setDate(calendar: Calendar, year: Int, month: Int, dayOfMonth: Int) {
        with (calendar) {
            set(Calendar.YEAR, year)
            set(Calendar.MONTH, month)
            set(Calendar.DAY_OF_MONTH, dayOfMonth)
        }
    }

    private fun setTimeOfDay(calendar: Calendar, hourOfDay: Int, minute: Int) {
        with (calendar) {
            set(Calendar.HOUR_OF_DAY, hourOfDay)
            set(Calendar.MINUTE, minute)
        }
    }

    private fun showDateDialog() {
        // Opens on the date picked earlier, otherwise on today in the device time zone, because
        // getInstance uses the default zone.
        val (year, month, day) = if (dateSet) {
            Triple(
                responseCalendar[Calendar.YEAR],
                responseCalendar[Calendar.MONTH],
                responseCalendar[Calendar.DAY_OF_MONTH]
            )
        } else {
            val instance = Calendar.getInstance()
            Triple(
                instance[Calendar.YEAR],
                instance[Calendar.MONTH],
                instance[Calendar.DAY_OF_MONTH]
            )
        }
        // The listener's month is 0-based like Calendar.MONTH, so it is set as given.
        DatePickerDialog(
            requireContext(),
            { _, year, month, dayOfMonth ->
                setDate(responseCalendar, year, month, dayOfMonth)
                dateSet = true
                view?.findViewById<TextView>(R.id.txtDate)
                    ?.setText(dateFormat.format(responseCalendar.timeInMillis))
                // Storage follows the subclass rule; in this class nothing is stored until a time
                // is also picked.
                writeResult(responseCalendar, dateSet, timeSet)
            },
            year,
            month,
            day
        ).show()
    }

    private fun showTimeDialog() {
        val (hour, min) = if (timeSet) {
            Pair(responseCalendar[Calendar.HOUR_OF_DAY], responseCalendar[Calendar.MINUTE])
        } else {
            val instance = Calendar.getInstance()
            Pair(instance[Calendar.HOUR_OF_DAY], instance[Calendar.MINUTE])
        }
        // The final false requests a 12-hour clock, matching the "hh:mm aa" display.
        TimePickerDialog(
            requireContext(),
            { _, hourOfDay, minute ->
                setTimeOfDay(responseCalendar, hourOfDay, minute)
                timeSet = true
                view?.findViewById<TextView>(R.id.txtTime)
                    ?.setText(timeFormat.format(responseCalendar.timeInMillis))
                writeResult(responseCalendar, dateSet, timeSet)
            },
            hour,
            min,
            false
        ).show()
    }

    open fun writeResult(calendar: Calendar, dateSet: Boolean, timeSet: Boolean) {
        // Both parts must be picked in this session before anything is stored, even when a saved
        // response was shown.
        if (dateSet && timeSet) {
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0
            val value = "${dateFormat.format(calendar.timeInMillis)} \u2022 ${timeFormat.format(calendar.timeInMillis)}"
            // Stores "date • time" as text plus whole epoch seconds; zeroing seconds and
            // milliseconds first makes a whole minute, e.g. 1,700,000,040,000 ms gives
            // "1700000040".
            page.setResponse(value, (calendar.timeInMillis / 1000).toString())
        }
    }
}
