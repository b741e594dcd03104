/*
 * Checks NewJobViewModel's rules for creating and editing a job against an in-memory
 * ListJobsRepository and fixed statuses. It runs under Robolectric, so LiveData and the main
 * looper work in a JVM test. Each test builds its own view model through viewModel() and sets
 * screen values with the setters. It then calls handleCreateOrEdit directly, or through submit(),
 * which pumps the main looper until the callback fires. Outcomes are read back from the view
 * model's LiveData and from the repository's inserted and updated lists, which record writes
 * without adding them to the jobs it queries.
 */
package info.obvobex.lib.jobs

import android.app.Application

import info.obvobex.formslib.models.FormSummaryDAO
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.JobType
import info.obvobex.lib.jobs.models.Recurrence
import info.obvobex.lib.jobs.repository.EditJobResult
import info.obvobex.lib.jobs.repository.JobStatusesRepository
import info.obvobex.lib.jobs.repository.JobTypesRepository

import kotlinx.coroutines.flow.flowOf

import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import org.joda.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NewJobViewModelTest {

    /**
     * Built once per test instance. The storing test expects a new job at 10:00 on this day, so it
     * is also the day the view model gives a new job.
     */
    private val today = LocalDate.now()
    /**
     * Of these two statuses only pending has the pending role, so it is the one a new job gets,
     * and completed is there to be passed over.
     */
    private val pending = JobStatus(0, "Pending", "#FFC107", JobStatus.PENDING_ROLE, 0)
    private val completed = JobStatus(1, "Completed", "#4CAF50", JobStatus.COMPLETED_ROLE, 1)
    /**
     * Job types resolve to an empty list; every other member goes to the unused() proxy and fails
     * if called.
     */
    private val jobTypes = object : JobTypesRepository by unused() {
        override fun getJobTypesAsFlow() = flowOf(emptyList<JobType>())
    }

    /**
     * A job on today lasting one hour from [from], e.g. 10:30 gives 10:30 to 11:30; localId
     * matters to the edit test, where a job must not clash with itself.
     */
    private fun timedJob(localId: Long, title: String, from: LocalTime) = Job(
        localId = localId, objective = title, startDay = today, startDateTime = today.toLocalDateTime(from),
        endDateTime = today.toLocalDateTime(from.plusHours(1)), jobTypeId = null
    )

    /**
     * The third dependency is an unused() proxy, so a test fails at once if the view model calls
     * into it on these paths.
     */
    private fun viewModel(repository: ListJobsRepository) =
        NewJobViewModel(repository, statusesRepository(pending, completed), unused(), jobTypes)

    /** Submits like the create button, and waits for the outcome */
    private fun NewJobViewModel.submit(title: String): EditJobResult {
        // Set only by the callback; the wait below pumps the main looper so the callback can run.
        var result: EditJobResult? = null
        // The 5 is what the stored job carries as assignedUserId, as the storing test checks; the
        // other fields are left blank in every test.
        handleCreateOrEdit(5, title, "", "", "", "", "") { result = it }
        waitFor { result != null }
        return result!!
    }

    @Test
    fun aJobNeedsATitleAndAnEndNotBeforeItsStart() {
        val repository = ListJobsRepository()
        val viewModel = viewModel(repository)
        viewModel.setStartTime(10, 0)
        viewModel.setEndTime(9, 0)

        // The callback throws, so any result sent back fails the test; validation has to stop
        // before anything reaches the repository.
        viewModel.handleCreateOrEdit(5, " ", "", "", "", "", "") { throw AssertionError("sent") }

        assertEquals(ShakeableErrorState.SHOW_OR_SHAKE, viewModel.getShowTitleRequiredError().value)
        assertEquals(ShakeableErrorState.SHOW_OR_SHAKE, viewModel.getShowInvalidTimesMessage().value)
        // No duration is shown while the end is before the start.
        assertNull(viewModel.getDurationStr().value)
        assertEquals(true, viewModel.getCreateEnabled().value)
        assertTrue(repository.inserted.isEmpty())
    }

    @Test
    fun aNewJobIsStoredWithTheScreensValues() {
        val repository = ListJobsRepository()
        val viewModel = viewModel(repository)
        // Waits until a status has been selected from the statuses flow, so the job is not built
        // before one exists.
        viewModel.getSelectedStatus().await { it != null }
        // No end is set; the default of an hour after the start gives the 11:00 checked below.
        viewModel.setStartTime(10, 0)
        // The second value, 42, is the server id, and it is what ends up in formIds.
        viewModel.setForms(listOf(FormSummaryDAO(1, 42, "Delivery", null)))
        viewModel.setDefaultRecurrence(Recurrence.FREQUENCY_WEEKLY)

        val result = viewModel.submit("Unload the truck")

        assertEquals(EditJobResult.Result.SUCCESS_CREATE, result.result)
        val job = repository.inserted.single()
        assertEquals("Unload the truck", job.objective)
        assertEquals(today.toLocalDateTime(LocalTime(10, 0)), job.startDateTime)
        assertEquals(today.toLocalDateTime(LocalTime(11, 0)), job.endDateTime)
        assertEquals(listOf(42L), job.formIds)
        // A preset recurrence repeats every 1 unit with no end.
        assertEquals(Recurrence(Recurrence.FREQUENCY_WEEKLY, 1, null, null), job.recurrence)
        assertEquals(5L, job.assignedUserId)
        // No second job from the same screen
        assertEquals(false, viewModel.getCreateEnabled().value)
    }

    @Test
    fun aJobOverlappingATimedJobOrNamedAsAnotherOfItsDayIsRefused() {
        val other = timedJob(1, "Load the truck", LocalTime(10, 30))
        // other runs 10:30 to 11:30; Sweep has a day but no time, so among the fake's counts only
        // countSameWithoutTime can match it.
        val repository = ListJobsRepository(other, Job(localId = 2, objective = "Sweep", startDay = today, jobTypeId = null))

        // 10:00 to 11:00 overlaps other by half an hour.
        val overlapping = viewModel(repository).apply { setStartTime(10, 0) }
        val overlap = overlapping.submit("Unload the truck")
        // No time is set here, so only the title can clash.
        val sameName = viewModel(repository).submit("Sweep")

        assertEquals(EditJobResult.Result.ERROR_JOB_INTERSECTION, overlap.result)
        // The refusal carries the clashing job itself.
        assertEquals(other, overlap.job)
        assertEquals(EditJobResult.Result.ERROR_JOB_WITH_SAME_NAME, sameName.result)
        assertEquals(true, overlapping.getCreateEnabled().value)
        assertTrue(repository.inserted.isEmpty())
    }

    @Test
    fun anEditedJobKeepsItsLocalIdAndDoesNotConflictWithItself() {
        val job = timedJob(7, "Load the truck", LocalTime(10, 0))
        val repository = ListJobsRepository(job)
        val viewModel = viewModel(repository)
        // Loads job 7 so the submit edits it; the repository still holds it at the same hour, so
        // it must not count as its own overlap or namesake.
        viewModel.fillJobAndPoi(job, null, null)

        val result = viewModel.submit("Load the big truck")

        assertEquals(EditJobResult.Result.SUCCESS_EDIT, result.result)
        assertEquals(7L, repository.updated.single().localId)
        assertEquals("Load the big truck", repository.updated.single().objective)
        assertEquals(job.startDateTime, repository.updated.single().startDateTime)
    }

    @Test
    fun aPresetRecurrenceRepeatsEveryUnitForeverAndACustomOneNeedsFrequencyAndInterval() {
        val viewModel = viewModel(ListJobsRepository())
        val until = LocalDateTime(2030, 1, 1, 0, 0)

        viewModel.setDefaultRecurrence(Recurrence.FREQUENCY_WEEKDAYS)
        assertEquals(Recurrence(Recurrence.FREQUENCY_WEEKDAYS, 1, null, null), viewModel.currentRecurrence())
        viewModel.setCustomRecurrence(Recurrence.FREQUENCY_MONTHLY, 2, until)
        // Without a frequency this call changes nothing, not even the interval.
        viewModel.setCustomRecurrence(null, 3, null)
        assertEquals(Recurrence(Recurrence.FREQUENCY_MONTHLY, 2, until, null), viewModel.currentRecurrence())
        viewModel.removeRecurrence()
        assertNull(viewModel.currentRecurrence())
    }

    @Test
    fun theStatusOfANewJobIsTheFirstPendingOneAndNoneWithoutPendingStatuses() {
        // A second pending-role status that is listed before pending in the first two cases.
        val onTheWay = JobStatus(1100, "On the way", "#2196F3", JobStatus.PENDING_ROLE, 1)
        fun selected(statuses: JobStatusesRepository) =
            NewJobViewModel(ListJobsRepository(), statuses, unused(), jobTypes).getSelectedStatus().await()

        // pending is chosen even though onTheWay is listed before it; with presets disabled,
        // onTheWay is chosen instead, and with no pending-role status nothing is selected.
        assertEquals(pending, selected(statusesRepository(onTheWay, pending, completed)))
        assertEquals(onTheWay, selected(statusesRepository(onTheWay, pending, presetsDisabled = true)))
        assertNull(selected(statusesRepository(completed)))
    }

    @Test
    fun removingAFormRemovesTheSelectedOneWithItsServerId() {
        val viewModel = viewModel(ListJobsRepository())
        viewModel.setForms(listOf(FormSummaryDAO(1, 42, "Delivery", null), FormSummaryDAO(2, 43, "Damage", null)))

        // Differs from the selected form in every value but the server id, which alone decides the
        // match.
        viewModel.removeForm(FormSummaryDAO(9, 42, "Delivery (old title)", "changed"))

        assertEquals(listOf(43L), viewModel.getSelectedForms().value!!.map { it.serverID })
    }

    @Test
    fun aStartTimeGivesAnEndAnHourLaterButNotPastMidnight() {
        val morning = viewModel(ListJobsRepository()).apply { setStartTime(9, 15) }
        val night = viewModel(ListJobsRepository()).apply { setStartTime(23, 30) }

        assertEquals(LocalTime(10, 15), morning.getNullableEndTime())
        // 23:30 plus an hour would pass midnight, so the end stops at 23:59.
        assertEquals(LocalTime(23, 59), night.getNullableEndTime())
    }
}
