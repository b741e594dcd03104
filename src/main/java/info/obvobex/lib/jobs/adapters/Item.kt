package info.obvobex.lib.jobs.adapters

import com.brandongogetap.stickyheaders.exposed.StickyHeader

import info.obvobex.lib.jobs.models.Job

import org.joda.time.LocalDate
import org.joda.time.LocalDateTime

/**
 * A row of the jobs list; the ordinal of [type] is the row's view type.
 */
sealed class Item(val type: Type) {
    enum class Type { SORT_BUTTON, HEADER, JOB }

    data class JobItem(val job: Job, val poiItem: PoiItem? = null) : Item(Type.JOB) {
        fun hasDate() = job.startDay != null

        fun hasTime() = job.startDateTime != null

        fun hasPoi() = poiItem != null

        /** A job with a day but no time keeps the user's order within its day */
        fun isMovableWithinGroup() = hasDate() && !hasTime()

        /** Its end, or its start when it has no end, has already passed */
        fun isOverdue() = (job.endDateTime ?: job.startDateTime)?.isBefore(LocalDateTime.now()) ?: false
    }

    data class DateHeaderItem(val date: LocalDate) : Item(Type.HEADER), StickyHeader

    class SortButtonItem : Item(Type.SORT_BUTTON)
}
