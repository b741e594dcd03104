/*
 * Tests how jobs are listed. The view model's tabs filter jobs by start and end days. Sorting is
 * checked by datetime, distance and status over Item lists. Dragging is checked through
 * DragJobItemCallback on a laid-out RecyclerView. Jobs are built by a helper from a day and an
 * optional time, and the statuses map decides which jobs count as closed. The names extension
 * turns items into strings so whole orders, headers included, can be compared at once.
 */
package info.obvobex.lib.jobs

import android.app.Application
import android.location.Location
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import info.obvobex.lib.jobs.adapters.Item
import info.obvobex.lib.jobs.adapters.JobsAdapter
import info.obvobex.lib.jobs.adapters.JobsUpdateListener
import info.obvobex.lib.jobs.adapters.PoiItem
import info.obvobex.lib.jobs.adapters.sortedByDatetime
import info.obvobex.lib.jobs.adapters.sortedByDistance
import info.obvobex.lib.jobs.adapters.sortedByStatus
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.pois.models.Poi

import org.joda.time.LocalDate
import org.joda.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class JobsListTest {

    private val today = LocalDate(2024, 5, 6)
    private val pending = JobStatus(0, "Pending", "#FFC107", JobStatus.PENDING_ROLE, 0)
    private val onTheWay = JobStatus(7, "On the way", "#2196F3", JobStatus.PENDING_ROLE, 1)
    private val completed = JobStatus(1, "Completed", "#4CAF50", JobStatus.COMPLETED_ROLE, 2)
    private val statuses = listOf(pending, onTheWay, completed).associateBy { it.id }

    /**
     * A time requires a day, since day!! is applied when a time is given. The end is always one
     * hour after the start.
     */
    private fun job(localId: Long, day: LocalDate? = null, time: LocalTime? = null, status: Int = 0) = Job(
        localId = localId, objective = "Job $localId", status = status, startDay = day,
        startDateTime = time?.let { day!!.toLocalDateTime(it) },
        endDateTime = time?.let { day!!.toLocalDateTime(it.plusHours(1)) }, jobTypeId = null
    )

    private fun poiAt(latitude: Double, longitude: Double) =
        Poi(1, 1, "Depot", latitude, longitude, 50.0, true, null, null, "", 0.0, null, null, false)

    /**
     * The view model gets the repository under test and a statuses repository holding only
     * pending; start and end bound the tab's days.
     */
    private fun viewModel(repository: ListJobsRepository, start: String?, end: String?) =
        JobsListViewModel(unused(), repository, statusesRepository(pending), null, unused(), unused(), start, end)

    /**
     * A header for MAX_DAY prints as the no-date header, and any other kind of item prints as the
     * sort row.
     */
    private fun List<Item>.names() = map {
        when (it) {
            is Item.JobItem -> it.job.objective
            is Item.DateHeaderItem -> if (it.date == MAX_DAY) "[no date]" else "[${it.date}]"
            else -> "[sort]"
        }
    }

    @Test
    fun eachTabListsTheJobsOfItsDaysAndTheLastOneThoseWithoutDate() {
        val repository = ListJobsRepository(job(1, today), job(2, today.plusDays(1)), job(3))

        // The start and end strings bound one day, so only job 1 is listed.
        val todayJobs = viewModel(repository, "2024-05-06", "2024-05-07").jobs.await()
        // Null bounds give the last tab, which lists only the job with no day.
        val withoutDate = viewModel(repository, null, null).jobs.await()

        assertEquals(listOf(1L), todayJobs.map { it.job.localId })
        assertEquals(listOf(3L), withoutDate.map { it.job.localId })
    }

    @Test
    fun jobsKeepTheUsersOrderAndANewOneGoesAfterTheLastStartingNoLater() {
        val repository = ListJobsRepository(
            job(1, today), job(2, today), job(3, today, LocalTime(9, 0)),
            job(4, today, LocalTime(11, 0)), job(5, today, LocalTime(10, 0))
        )
        // Jobs 2, 1, 3 and 4 have a stored order; job 5 has none.
        repository.jobsOrder = mapOf(2L to 0, 1L to 1, 3L to 2, 4L to 3)

        val jobs = viewModel(repository, "2024-05-06", "2024-05-07").jobs.await()

        // Job 5 starts at 10:00. The last ordered job starting no later is job 3 at 09:00, so job
        // 5 is placed right after it and before job 4.
        assertEquals(listOf(2L, 1L, 3L, 5L, 4L), jobs.map { it.job.localId })
    }

    @Test
    fun byTimeDaysGetHeadersTimedJobsComeFirstClosedOnesLastAndJobsWithoutDateAtTheEnd() {
        val items = listOf(
            job(1, today), job(2, today, LocalTime(11, 0)), job(3, today, LocalTime(9, 0), status = 1),
            job(4, today, LocalTime(10, 0)), job(5, today.plusDays(1), LocalTime(8, 0)), job(6)
        ).map { Item.JobItem(it) }

        // Today's timed jobs come first by time: 10:00, 11:00, then job 1 with no time. Job 3
        // comes last because status 1 is the completed status here, even though it starts at
        // 09:00. The next day follows, then the no-date header with job 6.
        assertEquals(
            listOf("[2024-05-06]", "Job 4", "Job 2", "Job 1", "Job 3", "[2024-05-07]", "Job 5", "[no date]", "Job 6"),
            items.sortedByDatetime(JobsAdapter.Orientation.ASC, statuses).names()
        )
        // One day needs no header; the previous jobs list the latest day first
        assertEquals(listOf("Job 1"), items.take(1).sortedByDatetime(JobsAdapter.Orientation.ASC, statuses).names())
        // Descending order puts the later day's header first.
        assertEquals(
            listOf("[2024-05-07]", "Job 5", "[2024-05-06]", "Job 1"),
            listOf(items[0], items[4]).sortedByDatetime(JobsAdapter.Orientation.DESC, statuses).names()
        )
    }

    @Test
    fun byDistanceTheNearestOpenJobComesFirstThenOpenJobsWithoutPlaceThenClosedOnes() {
        // The current position is at latitude 14.60.
        val here = Location("").apply { latitude = 14.60; longitude = -90.50 }
        val items = listOf(
            Item.JobItem(job(1), PoiItem(poiAt(14.70, -90.50), "#000000")),
            Item.JobItem(job(2)),
            Item.JobItem(job(3), PoiItem(poiAt(14.61, -90.50), "#000000")),
            Item.JobItem(job(4, status = 1), PoiItem(poiAt(14.60, -90.50), "#000000"))
        )

        // Job 3's place is about 1.1 km away and job 1's about 11 km. Job 2 has no place. Job 4
        // sits at the current position but is closed, so it still comes last.
        assertEquals(listOf("Job 3", "Job 1", "Job 2", "Job 4"), items.sortedByDistance(statuses, here).names())
    }

    @Test
    fun byStatusJobsFollowTheStatusesOrderWithClosedAndUnknownOnesLast() {
        val items = listOf(job(1, status = 7), job(2, status = 1), job(3, status = 99), job(4, status = 0))
            .map { Item.JobItem(it) }

        // Status 0 has index 0 and status 7 has index 1, so jobs 4 and 1 come first. Completed job
        // 2 follows, and job 3's unknown status 99 puts it last.
        assertEquals(listOf("Job 4", "Job 1", "Job 2", "Job 3"), items.sortedByStatus(statuses).names())
    }

    @Test
    fun aJobWithADayButNoTimeMovesOnlyAmongSuchJobsOfItsDayAndTheNewOrderIsReported() {
        val context = RuntimeEnvironment.getApplication()
        val adapter = JobsAdapter(context)
        adapter.setJobStatuses(statuses.values.toList())
        adapter.setData(listOf(job(1, today), job(2, today), job(3, today, LocalTime(9, 0)), job(4, today.plusDays(1)))
            .map { Item.JobItem(it) })
        // The adapter is attached to a real list so the callback gets bound view holders.
        val list = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        // An exact 1080 × 4000 size lays out all six rows, so findViewHolderForAdapterPosition
        // finds each of them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        var reported: List<Job>? = null
        val callback = DragJobItemCallback(adapter, View(context), object : JobsUpdateListener {
            override fun onJobsUpdated(jobs: List<Job>) { reported = jobs }
        })
        fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!
        // Rows: [today] 3 (09:00), 1, 2, [tomorrow] 4
        assertEquals(listOf("[2024-05-06]", "Job 3", "Job 1", "Job 2", "[2024-05-07]", "Job 4"), adapter.items.names())

        // Job 1 cannot move onto job 3, which has a time.
        assertFalse(callback.onMove(list, row(2), row(1)))
        // Job 2 cannot move onto job 4, which is on the next day.
        assertFalse(callback.onMove(list, row(3), row(5)))
        // Jobs 2 and 1 are both undated-time jobs of the same day, so they swap.
        assertTrue(callback.onMove(list, row(3), row(2)))
        // clearView ends the drag. The listener then receives the jobs in their new order, with
        // headers dropped.
        callback.clearView(list, row(2))

        assertEquals(listOf("Job 3", "Job 2", "Job 1", "Job 4"), reported!!.map { it.objective })
    }
}
