/*
 * View holder for a jobs-list header row, setting its text from the item's date.
 */
package info.obvobex.lib.jobs.adapters

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import info.obvobex.lib.jobs.MAX_DAY
import info.obvobex.lib.jobs.R

class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val header: TextView = view.findViewById(R.id.header)

    /**
     * MAX_DAY shows the completed-jobs label; any other date shows weekday, day and month, plus
     * the year when it is outside the current year.
     */
    fun bind(context: Context, item: Item.DateHeaderItem) {
        // Jobs without a date are grouped under MAX_DAY
        header.text =
            if (item.date == MAX_DAY) context.getString(R.string.completed_jobs)
            else item.date.formatDayOfWeek()
    }
}
