/*
 * Checks job status rules and how JobStatusAdapter shows statuses. The rules covered are which
 * roles keep a job pending or end it, when a job counts as active, and how status lists are
 * sorted. For the adapter, each test sets the data and current status, then binds every position
 * into a fresh holder. It reads each card's disabled layer and tick by title. Completion
 * permission is set through enableCompletionStatuses with a CompletionStatusesEnabled value.
 */
package info.obvobex.lib.jobs

import android.app.Application
import android.view.View
import android.widget.FrameLayout

import info.obvobex.lib.jobs.models.Job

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
class JobStatusRulesTest {

    /**
     * The arguments are id, title, colour, role and index. Ids need not follow index order, as
     * 1100 shows.
     */
    private val pending = JobStatus(0, "Pending", "#FFC107", JobStatus.PENDING_ROLE, 0)
    private val onTheWay = JobStatus(1100, "On the way", "#2196F3", JobStatus.PENDING_ROLE, 1)
    private val completed = JobStatus(1, "Completed", "#4CAF50", JobStatus.COMPLETED_ROLE, 2)
    private val cancelled = JobStatus(2, "Cancelled", "#9E9E9E", JobStatus.CANCELLED_ROLE, 3)

    /** Per status, in the order shown: whether its card is disabled, and whether it is ticked */
    private fun JobStatusAdapter.cards(): Map<String, Pair<Boolean, Boolean>> {
        // A detached FrameLayout serves as the parent for creating holders.
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        // Each position gets its own holder, so no binding carries over. Cards are keyed by title,
        // so two statuses sharing a title would collapse into one entry.
        return items().indices.associate { position ->
            val holder = onCreateViewHolder(parent, 0)
            onBindViewHolder(holder, position)
            holder.title.text.toString() to
                    ((holder.disabledLayer.visibility == View.VISIBLE) to (holder.check.visibility == View.VISIBLE))
        }
    }

    @Test
    fun onlyPendingStatusesKeepAJobOpenAndCompletionAndCancellationEndIt() {
        // associateBy keeps insertion order, so values map in the order listed.
        val statuses = listOf(pending, onTheWay, completed, cancelled).associateBy { it.id }

        assertEquals(listOf(true, true, false, false), statuses.values.map { it.isPendingWorkFlow })
        assertEquals(listOf(false, false, true, true), statuses.values.map { it.isEndWorkFlow })
        assertTrue(completed.isCompletionWorkFlow && !completed.isCancellationWorkFlow)
        assertTrue(cancelled.isCancellationWorkFlow && !cancelled.isCompletionWorkFlow)
        // Status 1100 is a pending-role status, so the job is active.
        assertTrue(Job(status = 1100, jobTypeId = null).isActive(statuses))
        assertFalse(Job(status = 1, jobTypeId = null).isActive(statuses))
        // Status 99 is not among the statuses, so the job is not active.
        assertFalse(Job(status = 99, jobTypeId = null).isActive(statuses))
    }

    @Test
    fun statusesAreListedByRoleThenIndex() {
        // Late is a pending status with index 9, higher than the completed status's index 2.
        val late = JobStatus(1200, "Late", "#FF0000", JobStatus.PENDING_ROLE, 9)

        // Late still sorts before completed, so role decides first and index only orders within a
        // role: pending 0, 1, 9, then completed, then cancelled.
        assertEquals(listOf(pending, onTheWay, late, completed, cancelled), listOf(cancelled, late, completed, onTheWay, pending).sort())
    }

    @Test
    fun completionStaysDisabledWhileTheLocationIsUnknownOrOutsideThePlaceOrFormsArePending() {
        val adapter = JobStatusAdapter(RuntimeEnvironment.getApplication())
        adapter.setData(listOf(completed, cancelled, onTheWay, pending))
        // The current status is pending, so only its card is ticked.
        adapter.setCurrentStatus(pending.id)

        // Getting a location, being outside a place and having two forms pending each disable only
        // the completed card. Cancellation stays enabled in every case.
        for (reason in listOf(CompletionStatusesEnabled.gettingLocation(), CompletionStatusesEnabled.outsidePoi("Depot"),
            CompletionStatusesEnabled.pendingForms(2))) {
            adapter.enableCompletionStatuses(reason)
            assertEquals(
                mapOf("Pending" to (false to true), "On the way" to (false to false),
                    "Completed" to (true to false), "Cancelled" to (false to false)),
                adapter.cards()
            )
        }
        adapter.enableCompletionStatuses(CompletionStatusesEnabled.enabled())
        // Once completion is enabled, the completed card is neither disabled nor ticked.
        assertEquals(false to false, adapter.cards()["Completed"])
    }

    @Test
    fun aClosedJobOffersNoOtherStatus() {
        val adapter = JobStatusAdapter(RuntimeEnvironment.getApplication())
        adapter.setData(listOf(pending, onTheWay, completed, cancelled))

        // With the job cancelled, every other status is disabled and only the cancelled card is
        // ticked.
        adapter.setCurrentStatus(cancelled.id)

        assertEquals(
            mapOf("Pending" to (true to false), "On the way" to (true to false),
                "Completed" to (true to false), "Cancelled" to (false to true)),
            adapter.cards()
        )
        adapter.enableCompletionStatuses(CompletionStatusesEnabled.enabled())
        // Enabling completion does not reopen a closed job's completed card.
        assertEquals(true to false, adapter.cards()["Completed"])
    }

    @Test
    fun aCompletedJobKeepsItsTickWhateverCompletionAllows() {
        val adapter = JobStatusAdapter(RuntimeEnvironment.getApplication())
        adapter.setData(listOf(pending, onTheWay, completed, cancelled))
        adapter.setCurrentStatus(completed.id)

        // Pending forms would disable completion, yet the current completed card stays enabled and
        // ticked.
        adapter.enableCompletionStatuses(CompletionStatusesEnabled.pendingForms(1))

        assertEquals(false to true, adapter.cards()["Completed"])
    }
}
