/*
 * Compares two snapshots of the jobs list for DiffUtil. Rows are paired by job local id, by header
 * date, or otherwise by row type. Contents count as equal only for an unchanged job and for
 * identical date headers.
 */
package info.obvobex.lib.jobs.adapters

import androidx.recyclerview.widget.DiffUtil

class JobsDiffCallback(private val oldItems: List<Item>, private val newItems: List<Item>) : DiffUtil.Callback() {

    override fun getOldListSize() = oldItems.size

    override fun getNewListSize() = newItems.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldItems[oldItemPosition]
        val new = newItems[newItemPosition]
        return when {
            // A job at a new position is paired with its old row by local id, so DiffUtil does not
            // treat it as removed and inserted again.
            old is Item.JobItem && new is Item.JobItem -> old.job.localId == new.job.localId
            old is Item.DateHeaderItem && new is Item.DateHeaderItem -> old.date == new.date
            else -> old.type == new.type
        }
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldItems[oldItemPosition]
        val new = newItems[newItemPosition]
        // The sort button is always rebound, as it shows the sorting currently chosen
        return when {
            old is Item.JobItem && new is Item.JobItem ->
                old.job.isExactlyTheSame(new.job) && old.poiItem == new.poiItem
            else -> old is Item.DateHeaderItem && old == new
        }
    }
}
