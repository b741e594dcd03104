/*
 * Asked to begin dragging the given row's view holder.
 */
package info.obvobex.lib.jobs.adapters

import androidx.recyclerview.widget.RecyclerView

interface JobDragListener {
    fun onStartDrag(viewHolder: RecyclerView.ViewHolder)
}
