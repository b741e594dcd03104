/*
 * Date-only page that reuses the date-time screen with the time field hidden, and writes a
 * response as soon as a date is picked.
 */
package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import info.obvobex.formslib.R
import info.obvobex.formslib.wizard.model.DatePage
import java.util.Calendar

class DateFragment : DateTimeFragment<DatePage>() {

    companion object {
        fun create(key: String) = with(BaseFragment) { DateFragment().withKey(key) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.txtTime)?.visibility = View.GONE
    }

    override fun writeResult(calendar: Calendar, dateSet: Boolean, timeSet: Boolean) {
        if (dateSet) {
            // Zeroes the time so the stored seconds mark midnight UTC of the picked day. A time
            // pick alone never writes, because timeSet is ignored.
            calendar[Calendar.HOUR_OF_DAY] = 0
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0
            val value = dateFormat.format(calendar.timeInMillis)
            page.setResponse(value, (calendar.timeInMillis / 1000).toString())
        }
    }
}
