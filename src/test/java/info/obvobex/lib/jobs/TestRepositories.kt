/*
 * Provides in-memory doubles and looper helpers shared by the view model tests. unused() makes an
 * interface proxy that fails on any call, and the fakes delegate to it, so only the members they
 * override can be reached. ListJobsRepository answers from a fixed list and records inserts and
 * updates separately, while statusesRepository returns the statuses it is given. waitFor and await
 * pump Robolectric's main looper until results from the view models arrive.
 */
package info.obvobex.lib.jobs

import android.os.Looper

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.PendingFormOfJob
import info.obvobex.lib.jobs.models.SortingOption
import info.obvobex.lib.jobs.models.toEpoch
import info.obvobex.lib.jobs.repository.JobStatusesRepository
import info.obvobex.lib.jobs.repository.JobsRepository

import java.lang.reflect.Proxy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

import org.robolectric.Shadows.shadowOf

// In-test repositories for the view models' rules only; the app implements them over Room.

/** An interface whose members the test never reaches: any call fails */
inline fun <reified T> unused(): T = Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
    throw UnsupportedOperationException(method.name)
} as T

/**
 * Jobs kept in a list. The windowed query keeps the jobs whose day is in [start, end), as the
 * app's query does with its "yyyy-MM-dd" strings.
 */
class ListJobsRepository(vararg jobs: Job) : JobsRepository {
    /**
     * Copied from the constructor and only read afterwards: insert and update record into their
     * own lists, so stored jobs never show up in queries.
     */
    val jobs = jobs.toMutableList()
    var jobsOrder: Map<Long, Int> = emptyMap()
    val inserted = mutableListOf<Job>()
    val updated = mutableListOf<Job>()
    /**
     * Starts blank, so the search flow first emits an empty list.
     */
    private val query = MutableStateFlow("")

    override fun getJobsFromSearchQuery(): Flow<List<Job>> =
        query.map { q -> if (q.isBlank()) emptyList() else jobs.filter { it.objective.contains(q, true) } }
    override fun searchJobs(query: String) { this.query.value = query }
    override fun getJobsWithoutRetryErrors(start: String, end: String): Flow<List<Job>> =
        flowOf(jobs.filter { val day = it.startDay?.toString(); day != null && day >= start && day < end })
    override fun getJobsWithoutDateAndWithoutRetryErrors(): Flow<List<Job>> = flowOf(jobs.filter { it.startDay == null })
    override suspend fun getJobsOrder() = jobsOrder
    override suspend fun storeJobsOrder(jobsIndex: Map<Long, Int>) { jobsOrder = jobsIndex }
    override suspend fun getAllOpenAndWithStartDateAndTime() = jobs.filter { it.startDateTime != null }
    /**
     * workflowRole is ignored by all three counts, and each leaves out the job with jobLocalId, so
     * an edited job never counts against itself.
     */
    override suspend fun countSameWithoutDate(objective: String, workflowRole: Int, jobLocalId: Long) =
        jobs.count { it.objective == objective && it.startDay == null && it.localId != jobLocalId }
    override suspend fun countSameWithoutTime(objective: String, workflowRole: Int, startDay: String, jobLocalId: Long) =
        jobs.count { it.objective == objective && it.startDay.toString() == startDay && it.startDateTime == null && it.localId != jobLocalId }
    override suspend fun countSame(objective: String, workflowRole: Int, startDay: String, startTime: Long, jobLocalId: Long) =
        jobs.count { it.objective == objective && it.startDateTime?.toEpoch() == startTime && it.localId != jobLocalId }
    override suspend fun insert(job: Job) { inserted.add(job) }
    /**
     * Reports one changed row for every update.
     */
    override suspend fun update(job: Job, jobStatus: JobStatus?, pendingUpdate: Boolean): Int { updated.add(job); return 1 }

    override fun lastSortingOptionForKey(key: Int) = SortingOption.HOUR
    /**
     * Members the tests never use throw NotImplementedError if reached.
     */
    override fun setLastSortingOptionForKey(key: Int, sortingOption: SortingOption) = TODO()
    override fun getPendingFormsOfJobAsFlow(jobId: Long): Flow<List<PendingFormOfJob>> = TODO()
    override suspend fun getPendingFormsOfJob(jobId: Long): List<PendingFormOfJob> = TODO()
    override suspend fun lastChangedDate(): Long = TODO()
    override suspend fun getJobByServerId(serverId: Long): Job? = TODO()
    override fun countJobsWithoutDateAndWithoutRetryErrors(): LiveData<Int> = TODO()
    override suspend fun updateJobs(jobs: List<Job>, unassignJobs: Boolean) = TODO()
    override suspend fun countCompletedInsidePeriodWithoutErrors(start: String, end: String, completedJobStatusesIds: List<Int>): Int = TODO()
    override suspend fun countNotCancelledInsidePeriodWithoutErrors(start: String, end: String): Int = TODO()
    override suspend fun fetchFromNetworkAndUpdate() = TODO()
}

/**
 * Both the flow and the list give the statuses in the order passed.
 */
fun statusesRepository(vararg statuses: JobStatus, presetsDisabled: Boolean = false) = object : JobStatusesRepository by unused() {
    override fun getJobStatuses() = flowOf(statuses.toList())
    override suspend fun getJobStatusesList() = statuses.toList()
    override suspend fun isDisablePresetJobStatuses() = presetsDisabled
}

/** Runs the main looper until [done], as results come back there from the IO threads */
fun waitFor(done: () -> Boolean) {
    // A five-second cap, after which check throws IllegalStateException.
    val end = System.currentTimeMillis() + 5000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Runs the tasks queued on the main looper; the sleep then gives background threads time
        // to post more.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** The first value that meets [until] */
fun <T> LiveData<T>.await(until: (T) -> Boolean = { true }): T {
    val values = mutableListOf<T>()
    val observer = Observer<T> { values.add(it) }
    // observeForever also delivers a value that is already set, so a current value can satisfy
    // until at once.
    observeForever(observer)
    waitFor { values.any(until) }
    removeObserver(observer)
    // The earliest matching value, not the latest.
    return values.first(until)
}
