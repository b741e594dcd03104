/*
 * Adapter for a RecyclerView that shows history events as a timeline grouped under sticky day
 * headers. setData rebuilds one internal list of Item entries, putting a HeaderItem before each
 * run of events that share a formatted day. getItemViewType, onCreateViewHolder and
 * onBindViewHolder all read that same list. The sticky-headers library reads it too, through
 * getAdapterData, and pins the entries that implement StickyHeader, which here are only
 * HeaderItem. Event rows are styled by event type and status, and their timeline connector lines
 * depend on whether the neighbouring rows are headers.
 */
package info.obvobex.driverapp.eventslist

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.brandongogetap.stickyheaders.exposed.StickyHeader
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler

import info.obvobex.driverapp.R
import info.obvobex.driverapp.data.HistoryEvent
import info.obvobex.driverapp.utils.ColorUtils

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The context passed in is used for strings and colors while binding; the optional listener only
 * receives taps on refuel rows.
 */
class HistoryEventAdapter(
    val context: Context,
    private val clickListener: ItemClickListener? = null
) : RecyclerView.Adapter<HistoryEventAdapter.BaseViewHolder>(),
    StickyHeaderHandler {

    companion object {
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_ITEM = 1
    }

    /**
     * Formats the time of day shown on each event row, using the device's default locale as it was
     * when the adapter was created.
     */
    private val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())//HH:mm:ss
    /**
     * The formatted day string is both the header text and the grouping key, so two events fall
     * under one header only when this format gives them identical strings.
     */
    private val headerFormat = SimpleDateFormat("EEE dd, MMM yyyy", Locale.getDefault())
    private val data = mutableListOf<Item>()

    fun setData(newData: List<HistoryEvent>) {
        setupData(newData)
        // A full refresh is needed because inserting headers shifts every position, and each row's
        // connector lines depend on its neighbours.
        notifyDataSetChanged()
    }

    /**
     * Grouping only compares each event with the previous header, so the input must already be
     * ordered by day; days A, B, A give three headers, with day A appearing twice.
     */
    private fun setupData(newData: List<HistoryEvent>) {
        data.clear()
        if (newData.isNotEmpty()) {
            var currentHeader: String = ""
            newData.forEach { event ->
                header(event).let { header ->
                    if (header != currentHeader) {
                        data.add(HeaderItem(header))
                        currentHeader = header
                    }
                }
                data.add(Item(event = event))
            }
        }
    }

    private fun header(event: HistoryEvent) : String {
        return headerFormat.format(event.timestamp)
    }

    override fun getItemCount() = data.size

    /**
     * An entry counts as a header exactly when its event is null, so an Item created without an
     * event is also drawn as a header.
     */
    override fun getItemViewType(position: Int): Int {
        return if (data[position].event == null) {
            VIEW_TYPE_HEADER
            } else VIEW_TYPE_ITEM
    }

    /**
     * Returns the live list rather than a copy, so the sticky-headers library always sees the
     * positions the adapter binds.
     */
    override fun getAdapterData() = data

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Header rows get a plain BaseViewHolder, so the ViewHolder check in onBindViewHolder is
        // what sends binding down the header path.
        return if (viewType == VIEW_TYPE_HEADER) BaseViewHolder(
            inflater.inflate(R.layout.history_event_header_item, parent, false)
        )
        else ViewHolder(
            inflater.inflate(R.layout.history_event_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val item = data[position]
        val event = item.event
        // Holders are recycled and only refuel rows set a listener, so the old listener is cleared
        // first; otherwise a reused row could trigger a refuel click.
        holder.itemView.setOnClickListener(null)
        // After this check, holder is smart-cast to ViewHolder and event is non-null for the rest
        // of the method.
        if (holder !is ViewHolder || event == null) {
            holder.header.text = item.title
            return
        }
        // Extras are comma-separated: the first field is the vehicle text and, for status updates,
        // the second is a color. Splitting a non-null string always yields at least one element,
        // so get(0) cannot fail; an empty string gives [""], which hides the vehicle row.
        val extras = event.extras?.split(",")
        var vehiclePlace: String? = extras?.get(0)
        if (vehiclePlace.isNullOrBlank()) {
            holder.vehicleLayout.visibility = View.GONE
        }
        else {
            holder.vehicleLayout.visibility = View.VISIBLE
            holder.vehicle.text = vehiclePlace
        }
        // These views are reset on every bind because the status-update branch changes them, and a
        // recycled holder would otherwise keep that styling.
        holder.titleLayout.visibility = View.VISIBLE
        holder.imgStatusRing.visibility = View.INVISIBLE
        holder.imgStatusColorCircle.visibility = View.GONE
        holder.icon.imageTintList = null

        holder.title.text = event.title
        holder.time1.text = dateFormat.format(event.timestamp)
        when (event.type) {
            HistoryEvent.TYPE_INSPECTION_FORM_FILLED -> {
                holder.header.visibility = View.VISIBLE
                holder.header.text = context.getString(R.string.inspection_form_filled)
                holder.icon.setImageResource(R.drawable.ic_event_form)
                holder.imgSecondSubtitleIcon.setImageResource(R.drawable.ic_description_outline_18dp)
            }
            HistoryEvent.TYPE_NORMAL_FORM_FILLED -> {
                holder.header.visibility = View.VISIBLE
                holder.header.text = context.getString(R.string.normal_form_filled)
                holder.icon.setImageResource(R.drawable.ic_event_form)
                holder.imgSecondSubtitleIcon.setImageResource(R.drawable.ic_description_outline_18dp)
            }
            HistoryEvent.TYPE_REFUEL -> {
                holder.header.visibility = View.VISIBLE
                holder.header.text = context.getString(R.string.refuel)
                holder.icon.setImageResource(R.drawable.ic_event_refuel)
                holder.imgSecondSubtitleIcon.setImageResource(R.drawable.ic_outline_location_on_18dp)
                holder.itemView.setOnClickListener {
                    clickListener?.clickedRefuelItem(event)
                }
            }
            HistoryEvent.TYPE_STATUS_UPDATE -> {
                holder.header.visibility = View.VISIBLE
                // Status updates show the event title in the header label and hide the separate
                // title row.
                holder.titleLayout.visibility = View.GONE
                holder.header.text = event.title
                holder.icon.setImageResource(R.drawable.ic_vehicle_status_history)
                // set the color
                var vehicleStatusColor : Int = if (extras != null && extras.size > 1) {
                    try {
                        Color.parseColor(extras[1])
                    } catch (ex: Exception) {
                        ContextCompat.getColor(context, R.color.poi_without_group)
                    }
                } else ContextCompat.getColor(context, R.color.poi_without_group)
                var iconMapTint: Int
                // When ColorUtils.contrastColor returns 0 for the status color, the outline ring
                // is shown and the icon is tinted gray2; otherwise the icon is tinted white over
                // the colored circle.
                if (ColorUtils.contrastColor(vehicleStatusColor) == 0) {
                    holder.imgStatusRing.visibility = View.VISIBLE
                    iconMapTint = ContextCompat.getColor(context, R.color.gray2)
                } else {
                    iconMapTint = ContextCompat.getColor(context, android.R.color.white)
                }
                holder.imgStatusColorCircle.visibility = View.VISIBLE
                holder.icon.imageTintList = ColorStateList.valueOf(iconMapTint)
                holder.imgStatusColorCircle.backgroundTintList = ColorStateList.valueOf(vehicleStatusColor)
            }
            HistoryEvent.TYPE_JOB_CREATED -> {
                holder.header.visibility = View.VISIBLE
                holder.header.text = context.getString(R.string.job_created_f)
                holder.title.text = event.title
                holder.icon.setImageResource(R.drawable.ic_task_new)
                holder.imgSecondSubtitleIcon.setImageResource(R.drawable.ic_job_check_gray_18dp)
            }
            HistoryEvent.TYPE_JOB_EDITED -> {
                holder.header.visibility = View.VISIBLE
                holder.header.text = context.getString(R.string.job_edited_f)
                holder.title.text = event.title
                holder.icon.setImageResource(R.drawable.ic_task_reopened)
                holder.imgSecondSubtitleIcon.setImageResource(R.drawable.ic_job_check_gray_18dp)
            }
            HistoryEvent.TYPE_JOB_COMPLETED -> {
                holder.header.visibility = View.VISIBLE
                holder.header.text = context.getString(R.string.job_completed_f)
                holder.title.text = event.title
                holder.icon.setImageResource(R.drawable.ic_task_complete)
                holder.imgSecondSubtitleIcon.setImageResource(R.drawable.ic_job_check_gray_18dp)
            }
            HistoryEvent.TYPE_JOB_CANCELLED -> {
                holder.header.visibility = View.VISIBLE
                holder.header.text = context.getString(R.string.job_cancelled_f)
                holder.title.text = event.title
                holder.icon.setImageResource(R.drawable.ic_task_canceled)
                holder.imgSecondSubtitleIcon.setImageResource(R.drawable.ic_job_check_gray_18dp)
            }
            HistoryEvent.TYPE_CREATE_POI,
            HistoryEvent.TYPE_EDIT_POI,
            HistoryEvent.TYPE_CREATE_POI_GROUP,
            HistoryEvent.TYPE_EDIT_POI_GROUP -> {
                holder.header.visibility = View.VISIBLE
                // The outer branch already limits the type to these four values, so the else here
                // is never reached.
                holder.header.text = when(event.type) {
                    HistoryEvent.TYPE_CREATE_POI -> context.getString(R.string.created_poi)
                    HistoryEvent.TYPE_EDIT_POI -> context.getString(R.string.edited_poi)
                    HistoryEvent.TYPE_CREATE_POI_GROUP -> context.getString(R.string.created_poi_group)
                    HistoryEvent.TYPE_EDIT_POI_GROUP -> context.getString(R.string.edited_poi_group)
                    else -> context.getString(R.string.created_poi)
                }
                holder.icon.setImageResource(R.drawable.ic_event_poi)
                holder.imgSecondSubtitleIcon.setImageResource(R.drawable.ic_poi_tack_gray_18)
            }
            else -> {
                holder.header.visibility = View.GONE
            }
        }

        // Only error and pending events show a colored pill tag; OK events hide it.
        when (event.status) {
            HistoryEvent.STATUS_OK -> {
                holder.tag.visibility = View.GONE
            }
            HistoryEvent.STATUS_ERROR -> {
                holder.tag.visibility = View.VISIBLE
                holder.tag.setBackgroundResource(R.drawable.pill_red)
                holder.tag.text = context.getString(R.string.error)
            }
            HistoryEvent.STATUS_PENDING -> {
                holder.tag.visibility = View.VISIBLE
                holder.tag.setBackgroundResource(R.drawable.pill_warning)
                holder.tag.text = context.getString(R.string.upload_pending)
            }
        }

        // The last row is treated as if a header follows it, so its bottom line is hidden. With
        // [H, E1, E2, H, E3]: E1 hides only its top line, E2 hides only its bottom line, and E3
        // hides both. A null previous item counts as not being a header.
        val prevItem = if (position > 0) data[position - 1] else null
        val nextItem = if (position == data.size - 1) HeaderItem("" ) else data[position + 1]
        if (prevItem !is HeaderItem && nextItem !is HeaderItem) {
            holder.lineTop.visibility = View.VISIBLE
            holder.lineBottom.visibility = View.VISIBLE
        } else {
            if (prevItem is HeaderItem)
                holder.lineTop.visibility = View.INVISIBLE
            else
                holder.lineTop.visibility = View.VISIBLE
            if (nextItem is HeaderItem)
                holder.lineBottom.visibility = View.INVISIBLE
            else
                holder.lineBottom.visibility = View.VISIBLE
        }

    }

    /**
     * Both layouts must contain R.id.header; in event rows that view is reused as the event-type
     * label.
     */
    open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val header: TextView = view.findViewById(R.id.header)
    }

    /**
     * All child views are looked up once when the holder is created, so every event layout must
     * contain every one of these ids or the lookup fails.
     */
    class ViewHolder(view: View): BaseViewHolder(view) {
        val icon: AppCompatImageView = view.findViewById(R.id.imgEventIcon)
        val imgStatusRing: View = view.findViewById(R.id.imgStatusRing)
        val imgStatusColorCircle: View = view.findViewById(R.id.imgStatusColorCircle)
        val imgSecondSubtitleIcon: AppCompatImageView = view.findViewById(R.id.imgSecondSubtitleIcon)
        val titleLayout: LinearLayout = view.findViewById(R.id.titleLayout)
        val title: TextView = view.findViewById(R.id.title)
        val time1: TextView = view.findViewById(R.id.time1)
        val vehicleLayout: LinearLayout = view.findViewById(R.id.vehicleLayout)
        val vehicle: TextView = view.findViewById(R.id.vehicle)
        val tag: TextView = view.findViewById(R.id.statusTag)
        val lineTop: View = view.findViewById(R.id.lineTop)
        val lineBottom: View = view.findViewById(R.id.lineBottom)
    }


    /**
     * Only refuel events are reported; no other event type sets a click listener.
     */
    interface ItemClickListener {
        fun clickedRefuelItem(event: HistoryEvent)
    }

    /**
     * Header entries use only title, and event entries use only event, leaving their title at its
     * default.
     */
    open class Item(val title: String = "", val event: HistoryEvent? = null)

    /**
     * Implementing StickyHeader is what makes the sticky-headers library pin this entry at the top
     * while its day scrolls.
     */
    class HeaderItem(title: String) : Item(title), StickyHeader

}
