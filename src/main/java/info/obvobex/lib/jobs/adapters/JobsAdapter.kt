/*
 * Shows jobs in a RecyclerView, optionally after a sort button row, with date header rows that the
 * sticky-header library reads through getAdapterData. Callers pass jobs to setData, which orders
 * them with the helper sort functions for the selected option and then diffs the result against
 * the previous list. Job statuses and the current location live in the adapter and are handed to
 * each job row when it is bound. Changing either one re-binds rows but does not re-sort them.
 * setSortOption runs setData again on the job rows already shown.
 */
package info.obvobex.lib.jobs.adapters

import android.content.Context
import android.location.Location
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler
import info.obvobex.lib.jobs.JobStatus
import info.obvobex.lib.jobs.R
import info.obvobex.lib.jobs.models.SortingOption

class JobsAdapter(
    private val mContext: Context,
    private val clickListener: JobsListClickListener? = null,
    private val dragListener: JobDragListener? = null,
    private val orientation: Orientation = Orientation.ASC,
    private val sortingEnabled: Boolean = false,
    private var sortingOptionSelected: SortingOption = SortingOption.HOUR
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), StickyHeaderHandler {

    enum class Orientation {
        ASC,
        DESC,
    }

    val jobStatuses: Map<Long, JobStatus>
        get() = statuses

    /**
     * Keyed by JobStatus id. setJobStatuses replaces the whole map, and both sorting and binding
     * read it.
     */
    private val statuses: MutableMap<Long, JobStatus> = mutableMapOf()

    private var location: Location? = null

    /**
     * Holds the sort button and date header rows as well as jobs, so an index into this list is an
     * adapter position.
     */
    var items: List<Item> = ArrayList()

    fun setSortOption(sortingOption: SortingOption) {
        sortingOptionSelected = sortingOption
        // Only job rows are passed back in, because setData rebuilds the sort button and headers;
        // keeping them would duplicate those rows.
        setData(items.filterIsInstance<Item.JobItem>())
    }

    fun setData(jobItems: List<Item.JobItem>) {
        val oldItems = items
        val newData =
            mutableListOf<Item>().apply {
                if (sortingEnabled) add(Item.SortButtonItem())
                addAll(
                    when (sortingOptionSelected) {
                        SortingOption.DISTANCE -> {
                            // With no known location, distance sorting falls back to the date
                            // ordering.
                            location?.let { jobItems.sortedByDistance(statuses, it) } ?: jobItems.sortedByDatetime(orientation, statuses)
                        }
                        SortingOption.HOUR -> jobItems.sortedByDatetime(orientation, statuses)
                        SortingOption.STATUS -> jobItems.sortedByStatus(statuses)
                    },
                )
            }
        // The diff is computed before items is replaced and dispatched after, so the notifications
        // it sends match the new list.
        val diffResult = DiffUtil.calculateDiff(JobsDiffCallback(oldItems, newData))
        items = newData
        diffResult.dispatchUpdatesTo(this)
    }

    /**
     * Only rows with a poi are refreshed, since only those use the location when bound. Row order
     * is kept even when DISTANCE is selected, until setData or setSortOption runs again.
     */
    fun setLocation(location: Location?) {
        this.location = location
        items.forEachIndexed { index, item ->
            if (item is Item.JobItem && item.hasPoi()) notifyItemChanged(index)
        }
    }

    fun isDistanceEnabled() = location != null

    override fun getAdapterData(): List<*> {
        return items
    }

    override fun getItemCount() = items.size

    /**
     * The Item.Type ordinal doubles as the view type, and onCreateViewHolder maps it back to a
     * holder.
     */
    override fun getItemViewType(position: Int) = items[position].type.ordinal

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            Item.Type.SORT_BUTTON.ordinal -> {
                SortingViewHolder(inflater.inflate(R.layout.jobs_lib_sorting_button_layout, parent, false), clickListener)
            }
            Item.Type.HEADER.ordinal -> {
                HeaderViewHolder(inflater.inflate(R.layout.jobs_lib_event_history_header_item, parent, false))
            }
            Item.Type.JOB.ordinal -> {
                JobViewHolder(mContext, inflater.inflate(R.layout.jobs_lib_job_list_item, parent, false), dragListener, clickListener)
            }
            else -> throw NotImplementedError("Unknown job item type")
        }
    }

    override fun onBindViewHolder(
        viewHolder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        when (viewHolder) {
            is JobViewHolder -> viewHolder.bind(this.items[position] as Item.JobItem, statuses, location)
            is HeaderViewHolder -> viewHolder.bind(mContext, this.items[position] as Item.DateHeaderItem)
            is SortingViewHolder -> viewHolder.bind(mContext, sortingOptionSelected)
        }
    }

    /**
     * Returns the adapter position of the first job with this local id, or null when the id is
     * null or no job has it. Header and sort button rows before the job count toward the index.
     */
    fun getIndexOfJobWithLocalId(jobLocalId: Long?): Int? {
        if (jobLocalId == null) return null
        return items.mapIndexed { index, item -> ItemIndexed(index, item) }.firstOrNull {
            (it.item as? Item.JobItem)?.job?.localId == jobLocalId
        }?.index
    }

    /**
     * If two statuses share an id, the later one wins. Every row is refreshed because any row may
     * show a status, but the list is not re-sorted.
     */
    fun setJobStatuses(jobStatuses: List<JobStatus>) {
        statuses.clear()
        statuses.putAll(jobStatuses.associateBy { it.id })
        notifyDataSetChanged()
    }

    inner class ItemIndexed(val index: Int, val item: Item)
}
