package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import info.obvobex.formslib.R
import info.obvobex.formslib.wizard.model.TimeOfDayPage
import java.util.Calendar

/**
 * Responsible for creating the wizard's time page and gives time of day as a result. The result
 * is a [String] formatted with the time format and the seconds of the day taken from the epoch time.
 */
class TimeOfDayFragment : DateTimeFragment<TimeOfDayPage>() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // hide date and show time only
        (getView()?.findViewById<View>(R.id.txtDate) as TextView).visibility = View.GONE
    }

    override fun writeResult(calendar: Calendar, dateSet: Boolean, timeSet: Boolean) {
        // Nothing is written until a time has been picked.
        if (timeSet) {
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)

            val answer = timeFormat.format(calendar.timeInMillis)
            // The value is seconds of the day taken from the epoch value, so it is in UTC; for
            // example, 13:30 UTC gives 48600. Seconds are zeroed above, so the value is always a
            // multiple of 60.
            page.setResponse(
                    answer,
                    (calendar.timeInMillis / 1000 % 86400).toString()
            )
        }
    }

    companion object {
        fun create(key: String): TimeOfDayFragment {
            return withKey(TimeOfDayFragment(), key)
        }
    }
}
