/*
 * Shows job statuses as tappable cards in a RecyclerView, each wrapped in a StatusItem whose state
 * (enabled, disabled or selected) drives its look and click handling in onBindViewHolder. setData
 * sorts the statuses and resets every card to enabled, so setCurrentStatus has to run after it to
 * restore the selection and the disabled cards. setCurrentStatus and enableCompletionStatuses both
 * rewrite states in place from the shared completionStatusesEnabled gate and the selected card,
 * then redraw. Taps on disabled cards show a Snackbar whose text depends on the gate's source.
 */
package info.obvobex.lib.jobs

import android.content.Context
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

import info.obvobex.lib.jobs.utils.SpannableTextUtils

class JobStatusAdapter(private val context: Context,
                       private val callbacks: JobStatusAdapterCallbacks? = null) :
        RecyclerView.Adapter<JobStatusAdapter.ViewHolder>(){

    /**
     * Read both when card states are recomputed and when a disabled card's message is built; it
     * starts from CompletionStatusesEnabled.enabled() until enableCompletionStatuses replaces it.
     */
    private var completionStatusesEnabled = CompletionStatusesEnabled.enabled()

    private var items = listOf<StatusItem>()

    /**
     * Returns the statuses in sorted display order, which may differ from the order passed to
     * setData.
     */
    fun items(): List<JobStatus> = items.map { it.jobStatus }

    fun setData(jobStatuses: List<JobStatus>) {
        // Every new StatusItem starts ENABLED, so the previous selection and disabled cards are
        // lost until setCurrentStatus is called again.
        items = jobStatuses.sort().map { StatusItem(it) }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.jobs_lib_job_status_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.jobStatus.name
        val color = item.jobStatus.color.parseColor(context, R.color.cancelled_gray)
        holder.icon.setColorFilter(color)
        when (item.state) {
            StatusItemState.DISABLED -> {
                holder.disabledLayer.visibility = View.VISIBLE
                holder.check.visibility = View.GONE
                // The overlay catches taps on a disabled card; the message is built at tap time,
                // so it reflects the gate as it is then.
                holder.disabledLayer.setOnClickListener {
                    val message = generateErrorMessage(item.jobStatus.name)
                    Snackbar.make(holder.disabledLayer, message, Snackbar.LENGTH_LONG).show()
                }
                // Clearing the listener stops a recycled holder that was bound to an enabled card
                // from still calling onJobStatusClicked.
                holder.background.setOnClickListener(null)
            }
            StatusItemState.ENABLED -> {
                holder.disabledLayer.visibility = View.GONE
                holder.check.visibility = View.GONE
                holder.background.setOnClickListener {
                    callbacks?.onJobStatusClicked(item.jobStatus)
                }
                holder.background.setBackgroundResource(R.drawable.jobs_lib_rounded_white_ripple_background)
            }
            StatusItemState.SELECTED -> {
                holder.disabledLayer.visibility = View.GONE
                holder.check.visibility = View.VISIBLE
                // An empty listener keeps the selected card clickable, but tapping it sends no
                // callback.
                holder.background.setOnClickListener {  }
                holder.background.setBackgroundResource(R.drawable.jobs_lib_rounded_gray_background)
            }
        }
    }

    /**
     * The status argument is matched against JobStatus.id; if no card has that id, no card is
     * selected and no callback is made.
     */
    fun setCurrentStatus(status: Long, fromUser: Boolean = false) {
        // First we reset all cards, disabling completion statuses while they are not allowed
        items.forEach {
            if (it.jobStatus.isCompletionWorkFlow && !completionStatusesEnabled.enabled) {
                it.state = StatusItemState.DISABLED
            } else {
                it.state = StatusItemState.ENABLED
            }
        }

        // Then we need to mark the current status
        val indexedItem = items.withIndex().firstOrNull { it.value.jobStatus.id == status }
        if (indexedItem != null) {
            val currentStatusChangedPosition = indexedItem.index
            val currentStatus = indexedItem.value
            // When the current status ends the workflow,
            // we need to disable the rest of the cards
            if (currentStatus.jobStatus.isEndWorkFlow) {
                // Example: if the current status ends the workflow, every card becomes DISABLED
                // here, then the next step re-marks just the current one SELECTED.
                items.forEach {
                    it.state = StatusItemState.DISABLED
                }
            }
            currentStatus.state = StatusItemState.SELECTED
            // Only inform the callback when the status was not selected by the user
            if (!fromUser) {
                // The position is the index in the sorted list, matching the adapter position.
                callbacks?.onJobStatusAutoSelected(currentStatus.jobStatus, currentStatusChangedPosition)
            }
            notifyDataSetChanged()
        }
    }

    fun enableCompletionStatuses(completionStatusesEnabled: CompletionStatusesEnabled) {
        this.completionStatusesEnabled = completionStatusesEnabled
        // Only completion-workflow cards change here; other cards keep their current state, and so
        // do the selected card and, once the current status ends the workflow, every card.
        val workflowEnded = items.any { it.state == StatusItemState.SELECTED && it.jobStatus.isEndWorkFlow }
        items.forEach {
            // Example: an enabled completion card becomes DISABLED when the gate is off, while the
            // selected card and non-completion cards stay as they were.
            if (it.jobStatus.isCompletionWorkFlow && it.state != StatusItemState.SELECTED && !workflowEnded) {
                it.state = if (completionStatusesEnabled.enabled) {
                    StatusItemState.ENABLED
                } else {
                    StatusItemState.DISABLED
                }
            }
        }
        notifyDataSetChanged()
    }


    private fun getSpannedText(text: String): Spanned = SpannableTextUtils.getSpannedText(text)

    private fun generateErrorMessage(statusName: String): Spanned = when (completionStatusesEnabled.source) {
        CompletionStatusesEnabled.Source.GETTING_LOCATION -> {
            getSpannedText(context.getString(R.string.getting_your_location))
        }
        CompletionStatusesEnabled.Source.OUTSIDE_POI -> getSpannedText(context.getString(R.string.job_outside_poi_error,
                completionStatusesEnabled.poiName,
                statusName))
        CompletionStatusesEnabled.Source.PENDING_FORMS -> {
            // Example: a count of 3 uses the plural string with 3 filled in; a count of 1 or less
            // falls to the single-form string.
            if (completionStatusesEnabled.pendingFormsCount > 1) {
                getSpannedText(context.getString(R.string.still_pending_forms, completionStatusesEnabled.pendingFormsCount))
            } else {
                getSpannedText(context.getString(R.string.still_one_pending_form))
            }
        }
        else -> getSpannedText("")
    }

    enum class StatusItemState {
        ENABLED, DISABLED, SELECTED
    }

    /**
     * The state is mutable so the adapter can update cards in place without rebuilding the list.
     */
    inner class StatusItem(val jobStatus: JobStatus, var state: StatusItemState = StatusItemState.ENABLED)

    /**
     * Views are looked up once per inflated card; the !! makes binding fail fast if the layout
     * lacks one of these ids.
     */
    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val background = itemView.findViewById<LinearLayout>(R.id.status_background)!!
        val icon = itemView.findViewById<ImageView>(R.id.status_icon)!!
        val title = itemView.findViewById<TextView>(R.id.status_title)!!
        val check = itemView.findViewById<ImageView>(R.id.status_check)!!
        val disabledLayer = itemView.findViewById<View>(R.id.status_disabled_layer)!!
    }

    /**
     * onJobStatusClicked comes only from taps on ENABLED cards; onJobStatusAutoSelected comes only
     * from setCurrentStatus when fromUser is false.
     */
    interface JobStatusAdapterCallbacks {
        fun onJobStatusClicked(jobStatus: JobStatus)
        fun onJobStatusAutoSelected(jobStatus: JobStatus, position: Int)
    }

}
