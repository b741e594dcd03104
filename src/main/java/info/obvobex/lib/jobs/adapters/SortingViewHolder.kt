/*
 * Shows the active sorting option as a localized label in a list row and sends taps on the sort
 * button back to the list's click listener.
 */
package info.obvobex.lib.jobs.adapters

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import info.obvobex.lib.jobs.R
import info.obvobex.lib.jobs.models.SortingOption

class SortingViewHolder(val view: View, private val clickListener: JobsListClickListener?) : RecyclerView.ViewHolder(view) {
    fun bind(context: Context, sortingOption: SortingOption) {
        view.findViewById<TextView>(R.id.sorting_text).text =
                when (sortingOption) {
                    SortingOption.HOUR -> context.getString(R.string.jobs_lib_ordered_by_time)
                    SortingOption.DISTANCE -> context.getString(R.string.jobs_lib_ordered_by_distance)
                    SortingOption.STATUS -> context.getString(R.string.jobs_lib_ordered_by_status)
                }
        // The listener may be null, and then a tap does nothing; the option passed on is the one
        // already bound, so choosing the next order is left to the listener.
        view.findViewById<LinearLayout>(R.id.sort_button).setOnClickListener { clickListener?.onSortClicked(sortingOption) }
    }
}
