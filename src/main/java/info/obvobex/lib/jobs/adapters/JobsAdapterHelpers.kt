/*
 * Orders job items into the flat row lists JobsAdapter displays, and provides date formatting and
 * lateness helpers. Every sort puts jobs whose isActive is true ahead of inactive ones within its
 * grouping. Date sorting also groups jobs by start day and inserts header rows. Status lookups use
 * the map keyed by JobStatus id.
 */
package info.obvobex.lib.jobs.adapters

import android.location.Location
import info.obvobex.lib.jobs.JobStatus
import info.obvobex.lib.jobs.MAX_DAY
import info.obvobex.lib.jobs.models.Job
import org.joda.time.LocalDate
import org.joda.time.Seconds
import java.util.Date
import java.util.Locale

/**
 * Dated jobs are grouped by start day and the days are ordered by orientation; within each day,
 * active jobs come before inactive ones. Jobs without a date go last, under a MAX_DAY header.
 */
fun List<Item.JobItem>.sortedByDatetime(
    orientation: JobsAdapter.Orientation,
    statuses: Map<Long, JobStatus>,
): List<Item> {
    val data = mutableListOf<Item>()
    val (jobList, noStartDateJobList) = this.partition { it.hasDate() }

    val jobListByDay =
        jobList
            .groupBy {
                // A job that passes hasDate but has a null startDay is grouped under MAX_DAY as
                // well.
                it.job.startDay ?: MAX_DAY
            }.toMutableMap()

    // Headers are added only when dated jobs span more than one day, so two jobs on the same day
    // get no header. The MAX_DAY header for undated jobs is added regardless.
    val showDate = jobListByDay.keys.count() > 1

    jobListByDay
        .toList()
        .run {
            when (orientation) {
                JobsAdapter.Orientation.ASC -> sortedBy { it.first }
                JobsAdapter.Orientation.DESC -> sortedByDescending { it.first }
            }
        }.forEach { jobListForDay ->
            val (date, list) = jobListForDay
            val (activeJobs, inactiveJobs) = list.partition { it.job.isActive(statuses) }

            if (showDate) data.add(Item.DateHeaderItem(date))

            activeJobs
                .run {
                    when (orientation) {
                        JobsAdapter.Orientation.ASC -> {
                            // Timed active jobs are ordered by start time, and untimed ones follow
                            // in their input order.
                            val (jobsWithTime, jobsWithoutTime) = this.partition { it.hasTime() }
                            jobsWithTime.sortedBy { it.job.startDateTime } + jobsWithoutTime
                        }
                        // Descending mode orders by last status change rather than by start time.
                        JobsAdapter.Orientation.DESC -> sortedByDescending { it.job.lastStatusChangeDate }
                    }
                }
                .run {
                    data.addAll(this)
                    // Inactive jobs keep their input order.
                    data.addAll(inactiveJobs)
                }
        }

    if (noStartDateJobList.isNotEmpty()) {
        data.add(Item.DateHeaderItem(MAX_DAY))
        data.addAll(noStartDateJobList)
    }

    return data
}

fun List<Item.JobItem>.sortedByDistance(
    statuses: Map<Long, JobStatus>,
    location: Location,
): List<Item> {
    val data = mutableListOf<Item>()
    val (withPoi, withoutPoi) = this.partition { it.hasPoi() }

    // Sorts by straight-line distance in meters from the given location to each poi's coordinates.
    with(withPoi.sortedBy { jobItem ->
        val poi = jobItem.poiItem!!.poi
        Location("").apply {
            latitude = poi.latitude
            longitude = poi.longitude
        }.let { poiLocation -> location.distanceTo(poiLocation) }
    } to withoutPoi) {
        // The final order is active jobs with a poi by distance, then active jobs without a poi,
        // then inactive jobs with a poi, then inactive jobs without one.
        val (active, inactive) = first.partition { it.job.isActive(statuses) }
        data.addAll(active)

        val (activeNoPoi, inactiveNoPoi) = second.partition { it.job.isActive(statuses) }
        data.addAll(activeNoPoi)

        data.addAll(inactive)
        data.addAll(inactiveNoPoi)
    }

    return data
}

fun List<Item.JobItem>.sortedByStatus(statuses: Map<Long, JobStatus>): List<Item> {
    val data = mutableListOf<Item>()
    val (active, inactive) =
        sortedBy { jobItem ->
            statuses[jobItem.job.status.toLong()]?.index ?: statuses.size
        }.partition { it.job.isActive(statuses) }
    data.addAll(active)
    data.addAll(inactive)
    return data
}

private fun Long.toLocalDate(): LocalDate {
    return Date(this * 1000).toLocalDate()
}

private fun Long.toDayTimestamp(): Long {
    return toLocalDate().toDate().time
}

private fun Date.toLocalDate() = LocalDate.fromDateFields(this)

fun Job.toAdapterItem(poi: PoiItem? = null) = Item.JobItem(this, poi)

/**
 * The year is shown only for dates outside the current year.
 */
fun LocalDate.formatDayOfWeek(): String {
    val pattern =
        if (this.isCurrentYear()) {
            "EEEE dd MMM"
        } else {
            "EEEE dd MMM yyyy"
        }
    return toString(pattern, Locale.getDefault())
}

fun LocalDate.isCurrentYear() = year == LocalDate.now().year

/**
 * Positive when the job closed after its end time and negative when it closed before; 0 if either
 * time is missing.
 */
fun Job.lateSeconds(): Int {
    return if (endDateTime != null && closedDateTime != null) {
        Seconds.secondsBetween(endDateTime, closedDateTime).seconds
    } else {
        0
    }
}
