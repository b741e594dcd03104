/*
 * Timer task that writes the time elapsed since startTime into the activity's timer text view as
 * hours:minutes:seconds.
 */
package info.obvobex.driverapp.main

import android.widget.TextView

import info.obvobex.driverapp.R

import java.text.DecimalFormat
import java.util.TimerTask

class TimerTickTask(private val startTime: Long, private val activity: MainActivity) : TimerTask() {

    override fun run() {
        // For 3725 s elapsed: hours 1, rest 125, mins 2, secs 5, shown as 01:02:05.
        val diff = (System.currentTimeMillis() - startTime) / 1000
        val hours = diff / 3600
        val rest = diff - hours * 3600
        val mins = rest / 60
        val secs = rest - mins * 60
        val hoursString = DecimalFormat("###,#00").format(hours)
        val minutesString = DecimalFormat("00").format(mins)
        val secondsString = DecimalFormat("00").format(secs)
        // TimerTask runs on the Timer's own thread, so the view is changed only inside
        // runOnUiThread.
        activity.runOnUiThread {
            activity.findViewById<TextView>(R.id.txtTimer).text =
                "$hoursString:$minutesString:$secondsString"
        }
    }
}
