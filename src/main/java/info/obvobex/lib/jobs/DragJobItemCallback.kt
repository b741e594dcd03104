package info.obvobex.lib.jobs

import android.view.View

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import info.obvobex.lib.jobs.adapters.Item
import info.obvobex.lib.jobs.adapters.JobsAdapter
import info.obvobex.lib.jobs.adapters.JobsUpdateListener

/**
 * Lets the user move a job with a day but no time up or down among such jobs of the same day.
 * Drags are started by the rows themselves; pull-to-refresh is off while one lasts.
 */
class DragJobItemCallback(
    private val adapter: JobsAdapter,
    private val swipeRefreshLayout: View,
    private val listener: JobsUpdateListener
) : ItemTouchHelper.Callback() {

    override fun isLongPressDragEnabled() = false

    override fun isItemViewSwipeEnabled() = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val item = adapter.items.getOrNull(viewHolder.bindingAdapterPosition) as? Item.JobItem
        return if (item != null && item.isMovableWithinGroup())
            makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
        else 0
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        val from = viewHolder.bindingAdapterPosition
        val to = target.bindingAdapterPosition
        val moved = adapter.items.getOrNull(from) as? Item.JobItem ?: return false
        val other = adapter.items.getOrNull(to) as? Item.JobItem ?: return false
        // Never past a header, a timed job or a job of another day
        if (!other.isMovableWithinGroup() || other.job.startDay != moved.job.startDay) return false

        adapter.items = adapter.items.toMutableList().apply { add(to, removeAt(from)) }
        adapter.notifyItemMoved(from, to)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) swipeRefreshLayout.isEnabled = false
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        swipeRefreshLayout.isEnabled = true
        listener.onJobsUpdated(adapter.items.filterIsInstance<Item.JobItem>().map { it.job })
    }
}
