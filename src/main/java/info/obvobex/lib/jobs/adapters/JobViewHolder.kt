/*
 * Binds one job of a RecyclerView list to its row views, dimming inactive jobs and wiring the
 * drag, long-click and click callbacks. bind is the entry point: it sets the title, description
 * and address, then hands off to bindDistance, bindTime, bindPoi and bindStatus, each of which
 * sets visibility and text for its own views. Views are reached through the private View extension
 * properties, which call findViewById on every access instead of caching. Because holders are
 * recycled, visibility and listeners are set in both branches of each choice, so nothing carries
 * over from the job bound before.
 */
package info.obvobex.lib.jobs.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.location.Location
import android.view.MotionEvent.ACTION_DOWN
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.blue
import androidx.core.graphics.green
import androidx.core.graphics.red
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.model.LatLng

import info.obvobex.lib.jobs.JobStatus
import info.obvobex.lib.jobs.R
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.parseColor
import info.obvobex.lib.jobs.utils.DateStringFormatUtils
import info.obvobex.lib.jobs.utils.TimeUtils
import info.obvobex.lib.pois.ui.distanceToLocation

import org.jetbrains.anko.dip
import org.jetbrains.anko.textColor

// Views of the job item layout
private val View.job_item_title: TextView get() = findViewById(R.id.job_item_title)
private val View.job_item_poi: TextView get() = findViewById(R.id.job_item_poi)
private val View.job_item_address: TextView get() = findViewById(R.id.job_item_address)
private val View.job_item_distance: TextView get() = findViewById(R.id.job_item_distance)
private val View.job_item_description: TextView get() = findViewById(R.id.job_item_description)
private val View.job_item_time: TextView get() = findViewById(R.id.job_item_time)
private val View.job_item_drag: ImageView get() = findViewById(R.id.job_item_drag)
private val View.job_item_recurrence_icon: ImageView get() = findViewById(R.id.job_item_recurrence_icon)
private val View.job_item_status: TextView get() = findViewById(R.id.job_item_status)
private val View.job_item_status_change_date: TextView get() = findViewById(R.id.job_item_status_change_date)
private val View.job_item_completion_overdue: TextView get() = findViewById(R.id.job_item_completion_overdue)

/**
 * Both listeners are nullable and are only called through safe calls, so a null listener turns the
 * gesture into a no-op, while the long click and the touch-down are still reported as consumed.
 */
class JobViewHolder(
    val context: Context,
    view: View,
    private val dragListener: JobDragListener?,
    private val clickListener: JobsListClickListener?
) : RecyclerView.ViewHolder(view) {

    fun bind(
        item: Item.JobItem,
        statuses: Map<Long, JobStatus>,
        location: Location?
    ) {
        val job = item.job
        // The status map decides activity here, and this flag then drives the dimming, whether
        // dragging is allowed and the red overdue time.
        val isActive = job.isActive(statuses)

        // Only these six text views are dimmed to 30% opacity; the status, overdue and icon views
        // keep full opacity.
        val alpha = if (isActive) 1f else .3f
        itemView.job_item_title.alpha = alpha
        itemView.job_item_poi.alpha = alpha
        itemView.job_item_address.alpha = alpha
        itemView.job_item_distance.alpha = alpha
        itemView.job_item_description.alpha = alpha
        itemView.job_item_time.alpha = alpha

        itemView.job_item_title.text = job.objective

        // A null or empty description hides the view, but the text is still assigned so the view
        // never shows stale text from a recycled row.
        itemView.job_item_description.visibility =
            if (job.description.isNullOrEmpty()) View.GONE else View.VISIBLE
        itemView.job_item_description.text = job.description

        itemView.job_item_address.visibility =
            if (job.address.isNullOrEmpty()) View.GONE else View.VISIBLE
        itemView.job_item_address.text = job.address

        bindDistance(item.poiItem, location)
        // bindTime also sets the drag handle's visibility, and the block below then overrides it,
        // so an inactive but movable job still ends with the handle GONE; keep this order.
        bindTime(item, isActive)
        bindPoi(item.poiItem)

        if (isActive && item.isMovableWithinGroup()) {
            itemView.job_item_drag.visibility = ImageView.VISIBLE
            itemView.setOnLongClickListener {
                dragListener?.onStartDrag(this)
                return@setOnLongClickListener true
            }
            // Dragging starts on the handle's touch-down without waiting for a long press; other
            // actions return false so they are not consumed.
            itemView.job_item_drag.setOnTouchListener { _, motionEvent ->
                if (motionEvent.action == ACTION_DOWN) {
                    dragListener?.onStartDrag(this)
                    return@setOnTouchListener true
                }
                return@setOnTouchListener false
            }
        } else {
            // The listeners are cleared because this holder may earlier have shown a movable job.
            itemView.job_item_drag.visibility = ImageView.GONE
            itemView.job_item_drag.setOnTouchListener(null)
            itemView.setOnLongClickListener(null)
        }

        bindStatus(job, statuses)
        itemView.job_item_recurrence_icon.visibility =
            if (item.job.isRecurrent()) View.VISIBLE else View.GONE
        // This reads the time visibility set in bindTime, so it must run after it; when the time
        // row is hidden, the icon moves up 8 dp, which dip converts to pixels.
        if (itemView.job_item_time.visibility == View.VISIBLE) {
            itemView.job_item_recurrence_icon.translationY = 0F
        } else {
            itemView.job_item_recurrence_icon.translationY = itemView.context.dip(-8).toFloat()
        }

        // The listener is replaced on every bind so that it captures the job currently shown.
        itemView.setOnClickListener {
            clickListener?.onJobClicked(job)
        }
    }

    private fun bindDistance(poiItem: PoiItem?, location: Location?) {
        if (poiItem != null && location != null) {
            itemView.job_item_distance.visibility = View.VISIBLE
            val l = LatLng(location.latitude, location.longitude)
            val distance = poiItem.poi.distanceToLocation(l)
            // At 1000 or more the value is divided by 1000 and formatted with one decimal, so 1260
            // becomes "1.3" in the km string; below that, the raw value fills the plain string.
            // The format follows the default locale, so the separator may be a comma.
            if (distance >= 1000) {
                val distanceKm =
                    String.format("%.1f", (distance / 1000.0))
                itemView.job_item_distance.text =
                    context.getString(
                        R.string.jobs_lib_job_distance_colon_km,
                        distanceKm
                    )
            } else {
                itemView.job_item_distance.text =
                    context.getString(R.string.jobs_lib_job_distance_colon, distance)
            }
        } else {
            itemView.job_item_distance.visibility = View.GONE
        }
    }

    private fun bindStatus(job: Job, statuses: Map<Long, JobStatus>) {
        // The job's status code is widened to Long for the map lookup; an unknown code falls back
        // to the not-available label in gray.
        val status = statuses[job.status.toLong()]
        val (statusName, statusColor) = if (status != null) {
            Pair(status.name, parseColor(status.color, context, R.color.cancelled_gray))
        } else {
            Pair(
                context.getString(R.string.not_available),
                ContextCompat.getColor(context, R.color.cancelled_gray)
            )
        }

        // This is the status color's RGB with alpha 26 of 255, about 10% opacity, used to tint the
        // status background behind text drawn in the full color.
        val lightGrey =
            Color.argb(
                26, statusColor.red,
                statusColor.green, statusColor.blue
            )

        itemView.job_item_status.text = statusName
        itemView.job_item_status.textColor = statusColor
        itemView.job_item_status.backgroundTintList = ColorStateList.valueOf(lightGrey)
        TextViewCompat.setCompoundDrawableTintList(
            itemView.job_item_status,
            ColorStateList.valueOf(statusColor)
        )

        val statusChangeTimestamp = job.lastStatusChangeDate
        // The row is hidden when the job has no last status-change date.
        if (statusChangeTimestamp != null) {
            itemView.job_item_status_change_date.visibility = View.VISIBLE
            itemView.job_item_status_change_date.text =
                DateStringFormatUtils.shortRelativeToToday(
                    context,
                    statusChangeTimestamp.toDate(), true
                )
        } else {
            itemView.job_item_status_change_date.visibility = View.GONE
        }

        val overdueSeconds = job.lateSeconds()
        // Only a positive lateness is shown, as the short duration followed by the localized
        // "late" word; zero or negative hides the view.
        if (overdueSeconds > 0) {
            val durationStr =
                TimeUtils.shortDurationStr(overdueSeconds) + " " + context.getString(R.string.late)

            itemView.job_item_completion_overdue.visibility = View.VISIBLE
            itemView.job_item_completion_overdue.text = durationStr
        } else {
            itemView.job_item_completion_overdue.visibility = View.GONE
        }
    }

    private fun bindTime(item: Item.JobItem, isActive: Boolean) {
        // Time and drag handle are exclusive: rows that can't move within their group show the
        // time, and movable rows show the handle instead.
        itemView.job_item_time.visibility =
            if (!item.isMovableWithinGroup()) View.VISIBLE else View.GONE
        itemView.job_item_drag.visibility =
            if (!item.isMovableWithinGroup()) View.GONE else View.VISIBLE

        val start = item.job.startDateTime
        val end = item.job.endDateTime
        // The time turns red only when the job is both overdue and active; the resource id chosen
        // here is resolved to a color on the next line.
        val color = if (item.isOverdue() && isActive) R.color.red else android.R.color.black

        itemView.job_item_time.textColor = ContextCompat.getColor(itemView.context, color)

        // With start and end this gives two 12-hour times joined by a bullet, such as "09:00 AM •
        // 05:30 PM"; only a start gives one time, and a missing start gives an empty string even
        // when an end exists.
        val timeString = when {
            (start != null && end != null) -> start.toLocalTime().toString("hh:mm a") + " \u2022 " + end.toLocalTime()
                .toString("hh:mm a")
            (start != null) -> start.toLocalTime().toString("hh:mm a")
            else -> ""
        }

        itemView.job_item_time.text = timeString
    }

    private fun bindPoi(poiItem: PoiItem?) {
        itemView.job_item_poi.visibility = if (poiItem != null) View.VISIBLE else View.GONE
        if (poiItem != null) {
            itemView.job_item_poi.text = poiItem.poi.name
            // The place's group color is parsed, with poi_without_group as the fallback, and it
            // tints the compound drawable beside the place name.
            val color =
                parseColor(poiItem.color, itemView.context, R.color.poi_without_group)

            TextViewCompat.setCompoundDrawableTintList(
                itemView.job_item_poi,
                ColorStateList.valueOf(color)
            )
        }
    }
}
