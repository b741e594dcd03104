package info.obvobex.lib.jobs.repository

import android.util.Log

import androidx.lifecycle.LiveData

import info.obvobex.formslib.models.FormSummaryDAO
import info.obvobex.lib.jobs.JobStatus
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.PendingFormOfJob
import info.obvobex.lib.jobs.models.Recurrence
import info.obvobex.lib.jobs.models.SortingOption
import info.obvobex.lib.jobs.models.toEpoch
import info.obvobex.lib.jobs.repository.EditJobResult.Result.ERROR_JOB_INTERSECTION
import info.obvobex.lib.jobs.repository.EditJobResult.Result.ERROR_JOB_WITH_SAME_NAME
import info.obvobex.lib.jobs.repository.EditJobResult.Result.SUCCESS_CREATE
import info.obvobex.lib.jobs.repository.EditJobResult.Result.SUCCESS_EDIT
import info.obvobex.lib.pois.interfaces.LibraryPoi
import info.obvobex.lib.pois.interfaces.LibraryPoiGroup

import kotlinx.coroutines.flow.Flow

import org.joda.time.DateTimeZone
import org.joda.time.Interval
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import org.joda.time.LocalTime

// TODO: check if all functions should be suspensed
interface JobsRepository {

    fun getJobsFromSearchQuery(): Flow<List<Job>>
    fun searchJobs(query: String)
    fun lastSortingOptionForKey(key: Int): SortingOption
    fun setLastSortingOptionForKey(key: Int, sortingOption: SortingOption)

    /**
     * get the sorting index for all jobs using custom sorting
     * this is full list of all the jobs
     * @return Map with jobID->index matching the filtered and sorted show order
     */
    suspend fun getJobsOrder(): Map<Long, Int>

    /**
     * store the sorting order for show jobs in the full list using custom sorting
     * this is full list of all the jobs in the same order as they are shown in the list
     *
     * @param jobsIndex of shown jobs on screen index
     */
    suspend fun storeJobsOrder(jobsIndex: Map<Long, Int>)

    fun getPendingFormsOfJobAsFlow(jobId: Long): Flow<List<PendingFormOfJob>>

    suspend fun getPendingFormsOfJob(jobId: Long): List<PendingFormOfJob>

    suspend fun lastChangedDate(): Long

    suspend fun insert(job: Job)

    /** The stored job with this server id, or null */
    suspend fun getJobByServerId(serverId: Long): Job?

    fun getJobsWithoutDateAndWithoutRetryErrors(): Flow<List<Job>>

    fun countJobsWithoutDateAndWithoutRetryErrors(): LiveData<Int>

    fun getJobsWithoutRetryErrors(start: String, end: String): Flow<List<Job>>

    suspend fun updateJobs(jobs: List<Job>, unassignJobs: Boolean)

    /**
     * update a job, returns the number of updated rows
     */
    suspend fun update(job: Job, jobStatus: JobStatus?, pendingUpdate: Boolean = true): Int

    /*********
     * Complex operations on jobs
     */

    /**
     * This counts all jobs where the status is one of the given completed statuses
     */
    suspend fun countCompletedInsidePeriodWithoutErrors(
        start: String,
        end: String,
        completedJobStatusesIds: List<Int>
    ): Int

    /**
     * This counts all jobs where the status is something other than cancelled
     */
    suspend fun countNotCancelledInsidePeriodWithoutErrors(
        start: String,
        end: String
    ): Int


    /**
     * Get all open jobs that have a start date and time
     */
    suspend fun getAllOpenAndWithStartDateAndTime(): List<Job>

    /**
     * Find a job that intersects with the picked date
     */
    private suspend fun findJobWithDateConflict(
        startDay: LocalDate,
        startTime: LocalTime,
        endTime: LocalTime,
        currentJobId: Long = -1L
        ): Job? {
        val jobStartTime = startDay.toLocalDateTime(startTime)
        val jobEndTime = startDay.toLocalDateTime(endTime)

        // Both ranges are pinned to UTC only to compare wall-clock times consistently; no DST gap
        // can shift either. The end time must not precede the start time, or Joda's Interval
        // constructor throws here, outside the catch below.
        val pickedInterval = Interval(
                jobStartTime.toDateTime(DateTimeZone.UTC),
                jobEndTime.toDateTime(DateTimeZone.UTC))
        val pendingJobs = this.getAllOpenAndWithStartDateAndTime().filter { it.startDateTime != null }
        // Only the first overlapping job, in the order the query returns them, is reported.
        return pendingJobs.firstOrNull { job ->
            Log.d("JobsRepository", "Job interval check: ${job.objective}" )
            val start = job.startDateTime
                    ?: return@firstOrNull false
            val end = job.endDateTime
            when {
                end == null -> false
                // Skips the job being edited so it never conflicts with itself; createJob passes
                // the default -1L.
                job.localId == currentJobId -> false
                else -> try {
                    // Joda intervals are half-open, so a job ending exactly when the picked range
                    // starts does not count as a conflict.
                    pickedInterval.overlaps(Interval(start.toDateTime(DateTimeZone.UTC), end.toDateTime(DateTimeZone.UTC)))
                } catch (ex: Exception) {
                    false
                }
            }
        }
    }

    /**
     * Return true if no other Job has same {objective;startDay;time}
     */
    private suspend fun areValuesUnique(
        objective: String,
        startDay: LocalDate?,
        startTime: LocalTime?,
        currentJobId: Long = 0L): Boolean {

        // Formatted as a four-digit year, two-digit month and two-digit day, the form the count
        // queries take as startDay.
        val dateString = startDay?.toString("yyyy-MM-dd")
        // by default use countSame (with date and time)
        val count = if (dateString == null) {
            // A new job has localId 0L, which matches this default, so createJob needs no id. The
            // workflow role is always 0 here.
            countSameWithoutDate(objective, 0, currentJobId)
        } else {
            val timeEpoch = if(startTime == null || startDay == null) null else startDay.toLocalDateTime(startTime)?.toEpoch()
            // Three cases: no day means matching on objective alone, a day without a time matches
            // objective and day, and both match objective, day and start epoch.
            if (timeEpoch == null) {
                // without time need to use different query
                countSameWithoutTime(objective, 0, dateString, currentJobId)
            } else {
                countSame(objective, 0, dateString, timeEpoch, currentJobId)
            }
        }
        return count == 0
    }

    /**
     * @return number of jobs with same objective and without date, other than the given job
     */
    suspend fun countSameWithoutDate(
        objective: String,
        workflowRole: Int,
        jobLocalId: Long
    ): Int

    /**
     * @return number of jobs with same objective, start day and start time, other than the given job
     */
    suspend fun countSame(
        objective: String,
        workflowRole: Int,
        startDay: String,
        startTime: Long,
        jobLocalId: Long
    ): Int

    /**
     * @return number of jobs with same objective and start day, other than the given job
     */
    suspend fun countSameWithoutTime(
        objective: String,
        workflowRole: Int,
        startDay: String,
        jobLocalId: Long
    ): Int

    /******************
     * Network
     */
    suspend fun fetchFromNetworkAndUpdate()


    suspend fun editJob(
        assignedUserId: Long,
        job: Job,
        jobObjective: String,
        jobDescription: String,
        address: String?,
        contactName: String?,
        contactEmail: String?,
        phoneNumber: String?,
        localStartDay: LocalDate?,
        localStartTime: LocalTime?,
        localEndTime: LocalTime?,
        poi: LibraryPoi?,
        poiGroup: LibraryPoiGroup?,
        selectedForms: LiveData<ArrayList<FormSummaryDAO>>,
        recurrence: Recurrence?,
        status: Long,
        jobTypeId: Long?
    ): EditJobResult {
        // The overlap check runs only when day, start and end are all given; otherwise only
        // uniqueness is checked. Overlap is checked first, so it wins over a duplicate name.
        if (localStartDay != null && localStartTime != null && localEndTime != null) {
            val jobWithConflict = findJobWithDateConflict(
                    localStartDay,
                    localStartTime,
                    localEndTime,
                    job.localId)
            if (jobWithConflict != null)
                return EditJobResult(ERROR_JOB_INTERSECTION, jobWithConflict)
        }

        if (!areValuesUnique(jobObjective, localStartDay, localStartTime, job.localId))
            return EditJobResult(ERROR_JOB_WITH_SAME_NAME, null)


        // A LiveData with no value yet gives an empty form list rather than null.
        val formIds = ArrayList(selectedForms.value?.map { it.serverID } ?: emptyList())


            // Start and end date-times become null unless the start day is also given. Recurrence
            // is always a new non-null object, with all fields null when none was passed.
            val updatedJob = job.copy(
                    assignedUserId = assignedUserId,
                    objective = jobObjective,
                    description = jobDescription,
                    status = status.toInt(),
                    startDay = localStartDay,
                    startDateTime = localStartTime?.let { localStartDay?.toLocalDateTime(it) },
                    endDateTime = localEndTime?.let { localStartDay?.toLocalDateTime(it) },
                    poiId = poi?.serverId,
                    localPoiId = poi?.localId,
                    address = address,
                    contactName = contactName,
                    contactEmail = contactEmail,
                    contactPhone = phoneNumber,
                    formIds = formIds, // TODO change to pendingForms
                    recurrence = Recurrence(recurrence?.frequency, recurrence?.interval, recurrence?.endDate, recurrence?.exceptions),
                    jobTypeId = jobTypeId
            )
            // A null status and pendingUpdate true are passed. The row count is only logged, so
            // SUCCESS_EDIT is returned even when nothing was updated.
            val nbUpdated = update(updatedJob, null, true)
        Log.v("DbJobsRepository", "Updated job count=$nbUpdated")
            // Only the edit result carries the POI and POI group back to the caller.
            return EditJobResult(SUCCESS_EDIT, updatedJob, poi, poiGroup)
    }

    /**
     * TODO: rewrite this using a similar method with forms list
     */
    suspend fun createJob(
        assignedUserId: Long,
        jobObjective: String,
        jobDescription: String,
        address: String?,
        contactName: String?,
        contactEmail: String?,
        phoneNumber: String?,
        localStartDay: LocalDate?,
        localStartTime: LocalTime?,
        localEndTime: LocalTime?,
        poi: LibraryPoi?,
        selectedForms: LiveData<ArrayList<FormSummaryDAO>>,
        recurrence: Recurrence?,
        status: Long,
        jobTypeId: Long?
    ): EditJobResult {
        if (localStartDay != null && localStartTime != null && localEndTime != null) {
            val jobWithConflict = findJobWithDateConflict(
                    localStartDay,
                    localStartTime,
                    localEndTime
            )
            if (jobWithConflict != null)
                return EditJobResult(ERROR_JOB_INTERSECTION, jobWithConflict)
        }

        if (!areValuesUnique(jobObjective, localStartDay, localStartTime)) {
            return EditJobResult(ERROR_JOB_WITH_SAME_NAME, null)
        }

        val formIds = ArrayList(selectedForms.value?.map { it.serverID } ?: emptyList())
        // localId 0L marks a job not yet stored, and matches the default id used by the uniqueness
        // check.
        val job = Job(
                localId = 0L,
                objective = jobObjective,
                description = jobDescription,
                status = status.toInt(),
                creationDateTime = LocalDateTime.now(),
                assignedUserId = assignedUserId,
                startDay = localStartDay,
                startDateTime = if(localStartTime != null && localStartDay != null) localStartDay.toLocalDateTime(localStartTime) else null,
                endDateTime = if(localEndTime != null && localStartDay != null) localStartDay.toLocalDateTime(localEndTime) else null,
                poiId = poi?.serverId,
                localPoiId = poi?.localId,
                address = address,
                contactName = contactName,
                contactEmail = contactEmail,
                contactPhone = phoneNumber,
                formIds = formIds,
                recurrence = Recurrence(recurrence?.frequency, recurrence?.interval, recurrence?.endDate, recurrence?.exceptions),
                jobTypeId = jobTypeId
        )
        val inserted = insert(job)
        Log.v("DbJobsRepository", "Inserted job id=$inserted")
        // The returned job is the one built above, so it still has localId 0L, not the stored id.
        return EditJobResult(SUCCESS_CREATE, job)
    }
}

/**
 * job holds the conflicting job for ERROR_JOB_INTERSECTION, is null for ERROR_JOB_WITH_SAME_NAME,
 * and holds the saved job on success.
 */
data class EditJobResult(
    val result: Result,
    val job: Job? = null,
    val poi: LibraryPoi? = null,
    val poiGroup: LibraryPoiGroup? = null) {
    val isError get() = result == ERROR_JOB_INTERSECTION || result == ERROR_JOB_WITH_SAME_NAME

    enum class Result {
        SUCCESS_CREATE, SUCCESS_EDIT, ERROR_JOB_INTERSECTION, ERROR_JOB_WITH_SAME_NAME
    }
}
