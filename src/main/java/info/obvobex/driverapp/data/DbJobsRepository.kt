/*
 * Serves the jobs screens from the local database and preferences while keeping the server in
 * step. Reads go through the DAOs and turn each entity into a Job. Local inserts and updates first
 * record a pending history event and link it to the job entity. They then write the entity on the
 * IO dispatcher and schedule JobsUploadWorker for that job's local id. Server data enters through
 * updateJobs, which clears recurrence exception instances before upserting. Search runs through
 * the shared query flow, which searchJobs sets and getJobsFromSearchQuery reads, while sorting
 * choices and the manual jobs order live in SharedPreferences.
 */
package info.obvobex.driverapp.data

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import info.obvobex.apirepository.ApiJobsRepository
import info.obvobex.driverapp.app.toJobEntity
import info.obvobex.driverapp.services.JobsUploadWorker
import info.obvobex.lib.jobs.JobStatus
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.PendingFormOfJob
import info.obvobex.lib.jobs.models.SortingOption
import info.obvobex.lib.jobs.models.toJob
import info.obvobex.lib.jobs.repository.JobsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

class DbJobsRepository(
    private val context: Context,
    private val jobsDao: JobsDao,
    private val jobStatusesDao: JobStatusesDao,
    private val historyEventDao: HistoryEventDao,
    private val pendingFormDao: PendingFormDao,
    private val preferences: SharedPreferences,
    private val apiJobsRepository: ApiJobsRepository,
) : JobsRepository {

    /**
     * Preference keys for the sorting option of list key 1 and list key 2.
     * setLastSortingOptionForKey writes both and lastSortingOptionForKey reads them.
     */
    companion object {
        private const val PREF_JOBS_TODAY_SORTING = "jobs_today_sorting_option"
        private const val PREF_JOBS_TOMORROW_SORTING = "jobs_tomorrow_sorting_option"
    }

    /**
     * Latest search text. It starts empty and, being a StateFlow, emits again only when the new
     * text differs from the current value.
     */
    private val query = MutableStateFlow("")
    /**
     * Counting is delegated to the DAO, and the given status ids decide which jobs count as
     * completed.
     */
    override suspend fun countCompletedInsidePeriodWithoutErrors(
        start: String,
        end: String,
        completedJobStatusesIds: List<Int>
    ): Int {
        return jobsDao.countCompletedInsidePeriodWithoutRetryErrors(
            start,
            end,
            completedJobStatusesIds
        )
    }

    override suspend fun countNotCancelledInsidePeriodWithoutErrors(
        start: String,
        end: String
    ): Int {
        return jobsDao.countNotCancelledInsidePeriodWithoutRetryErrors(
            start,
            end
        )
    }

    override fun countJobsWithoutDateAndWithoutRetryErrors(): LiveData<Int> {
        return jobsDao.countWithoutDateAndWithoutRetryErrors()
    }

    override suspend fun countSame(
        objective: String,
        workflowRole: Int,
        startDay: String,
        startTime: Long,
        jobLocalId: Long
    ): Int {
        return jobsDao.countSame(objective, workflowRole, startDay, startTime, jobLocalId)
    }

    override suspend fun countSameWithoutDate(
        objective: String,
        workflowRole: Int,
        jobLocalId: Long
    ): Int {
        return jobsDao.countSameWithoutDate(objective, workflowRole, jobLocalId)
    }

    override suspend fun countSameWithoutTime(
        objective: String,
        workflowRole: Int,
        startDay: String,
        jobLocalId: Long
    ): Int {
        return jobsDao.countSameWithoutTime(objective, workflowRole, startDay, jobLocalId)
    }

    /**
     * Returns without touching the database when the API gives null. Otherwise the fetched jobs go
     * through updateJobs with unassignJobs set to true.
     */
    override suspend fun fetchFromNetworkAndUpdate() {
        val jobs = apiJobsRepository.fetchJobsAssignedToMe(0L) ?: return
        updateJobs(jobs.map { it.toJob() }, true)
    }

    override suspend fun getAllOpenAndWithStartDateAndTime(): List<Job> {
        return jobsDao.getAllOpenAndWithStartDateAndTime().map { it.toJob() }
    }

    /**
     * Waits until 500 ms pass without a new query, so fast typing runs one search. The text is
     * wrapped in % for a substring LIKE match. Blank text, including the initial empty value,
     * gives an empty list without querying.
     */
    override fun getJobsFromSearchQuery() = query
        .debounce(500)
        .map {
            if (it.isNotBlank()) {
                jobsDao
                    .searchJobs("%$it%")
                    .map {
                        it.toJob()
                    }
            } else {
                listOf()
            }
        }

    override fun searchJobs(query: String) {
        this.query.value = query
    }

    /**
     * Keys other than 1 and 2 are ignored. The option is stored via toString and read back with
     * valueOf, so the two must agree on the constant name.
     */
    override fun setLastSortingOptionForKey(key: Int, sortingOption: SortingOption) {
        when (key) {
            1 -> preferences
                .edit()
                .putString(PREF_JOBS_TODAY_SORTING, sortingOption.toString())
                .apply()
            2 -> preferences
                .edit()
                .putString(PREF_JOBS_TOMORROW_SORTING, sortingOption.toString())
                .apply()
        }
    }

    /**
     * When nothing is stored, the default "{}" parses to an empty map. Gson turns the JSON's
     * string keys back into Long, so {"12":0} gives 12 mapped to 0. The fallback map below is used
     * only when the stored text is empty.
     */
    override suspend fun getJobsOrder(): Map<Long, Int> {
        return withContext(Dispatchers.IO) {
            val order = preferences.getString("JOBS_ORDER", "{}")!!
            if (order.isNotEmpty()) {
                val type = object : TypeToken<Map<Long, Int>>() {}.type
                Gson().fromJson<Map<Long, Int>>(order, type)
            } else {
                hashMapOf(1L to 4)
            }
        }
    }

    // Returns jobs inside the given period that have no retry errors
    override fun getJobsWithoutRetryErrors(
        start: String,
        end: String
    ): Flow<List<Job>> {
        // Each list the DAO flow emits is converted entity by entity to Job.
        return jobsDao
            .getInsidePeriodWithoutRetryErrors(start, end)
            .map { list ->
                list.map { it.toJob() }
            }
    }

    override fun getJobsWithoutDateAndWithoutRetryErrors(): Flow<List<Job>> {
        return jobsDao
            .getWithoutDateAndWithoutRetryErrors()
            .map { list ->
                list.map { it.toJob() }
            }
    }

    override suspend fun getPendingFormsOfJob(jobId: Long): List<PendingFormOfJob> {
        return pendingFormDao.getAllFromJob(jobId).map { it.toPendingFormOfJob(jobId) }
    }

    /**
     * flowOn moves only the DAO flow upstream of it onto IO. The conversion to PendingFormOfJob
     * runs in the collector's context.
     */
    override fun getPendingFormsOfJobAsFlow(jobId: Long): Flow<List<PendingFormOfJob>> {
        return pendingFormDao
            .getAllFromJobAsFlow(jobId)
            .flowOn(Dispatchers.IO)
            .map { list ->
                list.map { it.toPendingFormOfJob(jobId) }
            }
    }

    /**
     * The entity is marked pending and linked to a new pending history event before it is
     * inserted, all on IO. The upload is scheduled only when the insert returns a positive local
     * id.
     */
    override suspend fun insert(job: Job) {
        val jobEntity = job.toJobEntity(true)
        val localId = withContext(Dispatchers.IO) {
            val historyEventId = historyEventDao.insert(
                HistoryEvent(
                    System.currentTimeMillis(),
                    HistoryEvent.TYPE_JOB_CREATED,
                    job.objective,
                    HistoryEvent.STATUS_PENDING
                )
            )
            jobEntity.historyEventId = historyEventId
            jobsDao.insertSingle(jobEntity)
        }
        if (localId > 0) {
            JobsUploadWorker.scheduleJobsUpload(context, localId)
        }
    }

    override suspend fun getJobByServerId(serverId: Long): Job? =
        withContext(Dispatchers.IO) { jobsDao.getJobById(serverId)?.toJob() }

    /**
     * Always 0, whatever is stored.
     */
    override suspend fun lastChangedDate(): Long {
        return 0L
    }
    /**
     * An unknown key or a null stored value falls back to HOUR. Stored text that names no constant
     * makes valueOf throw IllegalArgumentException.
     */
    override fun lastSortingOptionForKey(key: Int): SortingOption {
        val stringOption = when (key) {
            1 -> preferences
                .getString(PREF_JOBS_TODAY_SORTING, SortingOption.HOUR.name)
            2 -> preferences
                .getString(PREF_JOBS_TOMORROW_SORTING, SortingOption.HOUR.name)
            else -> SortingOption.HOUR.name
        } ?: SortingOption.HOUR.name
        return SortingOption.valueOf(stringOption)
    }

    /**
     * commit blocks until the write finishes, so it runs on the IO dispatcher. The JSON written
     * here is the form getJobsOrder parses back.
     */
    override suspend fun storeJobsOrder(jobsIndex: Map<Long, Int>) {
        withContext(Dispatchers.IO) {
            val json = Gson().toJson(jobsIndex)
            preferences.edit().putString("JOBS_ORDER", json).commit()
        }
    }

    /**
     * Returns the row count from jobsDao.update. The upload is scheduled only when at least one
     * row changed, keyed by the entity's local id.
     */
    override suspend fun update(job: Job, jobStatus: JobStatus?, pendingUpdate: Boolean): Int {
        val jobEntity = job.toJobEntity(pendingUpdate)
        val rowsUpdated = withContext(Dispatchers.IO) {
            // Completion is checked before cancellation; any other status, or none (an edit), is 6.
            val historyEventId = (if (jobStatus?.isCompletionWorkFlow == true) {
                HistoryEvent.TYPE_JOB_COMPLETED
            } else if (jobStatus?.isCancellationWorkFlow == true) {
                HistoryEvent.TYPE_JOB_CANCELLED
            } else {
                HistoryEvent.TYPE_JOB_EDITED
            }).let {
                // The job's earlier history events are set to STATUS_OK by its local id before the
                // new pending event is inserted. The new event's id is then linked to the entity.
                historyEventDao.editHistoryEventStatusOfJobByLocalId(jobEntity.localId, HistoryEvent.STATUS_OK)
                historyEventDao.insert(
                    HistoryEvent(
                        System.currentTimeMillis(),
                        it,
                        jobEntity.objective,
                        HistoryEvent.STATUS_PENDING,
                    )
                )
            }
            // A null status keeps the job's own.
            jobEntity.status = jobStatus?.id?.toInt() ?: jobEntity.status
            jobEntity.historyEventId = historyEventId
            jobsDao.update(jobEntity)
        }
        if (rowsUpdated > 0) {
            JobsUploadWorker.scheduleJobsUpload(context, jobEntity.localId)
        }
        return rowsUpdated
    }

    /**
     * Instances named by recurrence exceptions are deleted first, then all jobs are upserted as
     * not pending. With unassignJobs, every entry of the upsert result that carries a non-null id
     * is deleted again.
     */
    override suspend fun updateJobs(jobs: List<Job>, unassignJobs: Boolean) {
        val exceptionsIds = getRecurrenceExceptionIds(jobs)
        jobsDao.deleteByIds(exceptionsIds)

        val insertedData = jobsDao.insertOrUpdate(jobs.map { it.toJobEntity(false) })

        if (unassignJobs) {
            val toDelete = insertedData.mapNotNull { it.id }
            jobsDao.deleteByIds(toDelete)
        }
    }

    /**
     * For each job with both an original job id and recurrence exceptions, each id is that
     * instance's id, original × 1e9 + exception. For example, id 100 with exceptions [2, 5] gives
     * 100000000002 and 100000000005. Duplicates across jobs are dropped.
     */
    private fun getRecurrenceExceptionIds(jobs: List<Job>): List<Long> {
        // Jobs missing either the original id or the exception list add nothing, so an empty input
        // or a list with no recurring jobs gives an empty result.
        return jobs.mapNotNull {
            val jobId = it.findOriginalJobId()
            val exceptions = it.recurrence?.exceptions

            if (jobId != null && exceptions != null) {
                exceptions.map { exception -> jobId * 1_000_000_000 + exception }
            } else {
                null
            }
        }.flatten().distinct()
    }
}
