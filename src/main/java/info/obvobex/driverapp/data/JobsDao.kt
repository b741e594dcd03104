/*
 * Room data-access interface for the job table. It mixes generated queries with default methods
 * that combine them in one transaction. insertOrUpdate merges a server job list into local rows
 * and returns the open jobs that list no longer contains. removePendingUpdate(job) stores a server
 * id and clears the pending flag together. Date filters compare scheduledDateTime and startDate as
 * text, so callers must pass bounds in the stored format. Flow and LiveData forms re-emit when the
 * table changes; the blocking forms must run off the main thread.
 */
package info.obvobex.driverapp.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface JobsDao {
    @Query("SELECT * FROM job")
    fun getAll(): List<JobEntity>

    /**
     * ABORT makes a conflicting row throw; when called from insertOrUpdate, the exception rolls
     * back the whole transaction.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insert(vararg jobs: JobEntity): List<Long>

    /**
     * IGNORE skips a conflicting row, and Room then returns -1 instead of a row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertSingle(job: JobEntity): Long

    /**
     * Updates or inserts the given jobs, skipping those already completed or cancelled locally.
     * Returns the open jobs that are missing from the given list.
     */
    @Transaction
    fun insertOrUpdate(jobs: List<JobEntity>): List<JobEntity> {
        val updatedJobIds = jobs.map { it.id }
        // Computed before any write, so it reflects the open rows as stored before this merge.
        val openJobsToClose: List<JobEntity> =
            getAllOpenList().filterNot { it.id in updatedJobIds }
        val completedJobs = getAllCompletedOrCancelledBlocking().associateBy { it.id }
        // Example: incoming ids 1 and 2, locally open 2 and 3, locally closed 1; job 1 is skipped,
        // job 2 is updated, and job 3 is returned.
        val openJobsToUpdate: List<JobEntity> =
            jobs.filterNot { it.id in completedJobs.keys }

        openJobsToUpdate.forEach {
            // Throws if an incoming job has a null id, which rolls back the transaction.
            val existentJob = getJobById(it.id!!)
            if (existentJob != null) {
                // Carries over the stored localId and historyEventId, which the incoming job would
                // otherwise replace with its own values.
                it.localId = existentJob.localId
                it.historyEventId = existentJob.historyEventId
                update(it)
            } else {
                insert(it)
            }
        }

        return openJobsToClose
    }

    @Query("SELECT * FROM job WHERE open = 1")
    fun getAllOpenList(): List<JobEntity>

    @Query("SELECT * FROM job WHERE open = 1")
    fun getAllOpen(): Flow<List<JobEntity>>

    @Query("SELECT * FROM job WHERE open = 0")
    fun getAllCompletedOrCancelled(): Flow<List<JobEntity>>

    /**
     * Blocking twin of the flow above, used inside insertOrUpdate where a synchronous list is
     * needed.
     */
    @Query("SELECT * FROM job WHERE open = 0")
    fun getAllCompletedOrCancelledBlocking(): List<JobEntity>

    @Query("SELECT * FROM job WHERE id = :id")
    fun getJobById(id: Long): JobEntity?

    @Query("SELECT * FROM job WHERE historyEventId = :eventId")
    fun getJobByEventId(eventId: Long): JobEntity?

    @Query("SELECT * FROM job WHERE localId = :localId")
    fun getJobByLocalId(localId: Long): JobEntity?

    @Update
    fun update(job: JobEntity): Int

    @Delete
    fun delete(job: JobEntity)

    /**
     * Rows whose id is NULL are kept.
     */
    @Query("DELETE FROM job WHERE id IS NOT NULL")
    fun deleteAll()

    @Query("DELETE FROM job WHERE id IN(:ids)")
    fun deleteByIds(ids: List<Long>)

    /**
     * The comparison is textual, so day must use the stored format for earlier values to sort
     * lower; rows without a scheduledDateTime are kept.
     */
    @Query("DELETE FROM job WHERE scheduledDateTime IS NOT NULL AND scheduledDateTime < :day")
    fun deleteOlderThan(day: String)

    /**
     * Returns rows with a NULL or empty date, excluding status 4 and 5 unless
     * pendingtransitionrequest is above zero.
     */
    @Query("SELECT * FROM job WHERE (scheduledDateTime IS NULL OR scheduledDateTime = '') AND (status NOT IN (4, 5) OR pendingtransitionrequest > 0)")
    fun getWithoutDateAndWithoutRetryErrors(): Flow<List<JobEntity>>

    /**
     * Both bounds are inclusive and compared as text; a NULL scheduledDateTime never matches.
     */
    @Query("SELECT COUNT(*) FROM job WHERE status NOT IN (4, 5) AND scheduledDateTime >= :startTime AND scheduledDateTime <= :endTime")
    fun countNotCancelledInsidePeriodWithoutRetryErrors(startTime: String, endTime: String): Int

    @Query("SELECT COUNT(*) FROM job WHERE status IN (:completedStatusesIds) AND scheduledDateTime >= :startTime AND scheduledDateTime <= :endTime")
    fun countCompletedInsidePeriodWithoutRetryErrors(
        startTime: String,
        endTime: String,
        completedStatusesIds: List<Int>,
    ): Int

    @Query("SELECT COUNT(*) FROM job WHERE scheduledDateTime >= :startTime AND scheduledDateTime <= :endTime")
    fun countInsidePeriod(startTime: String, endTime: String): LiveData<Int>

    @Query("SELECT COUNT(*) FROM job WHERE status IN (4, 5) AND scheduledDateTime >= :startTime AND scheduledDateTime <= :endTime")
    fun countCompletedInsidePeriodAsLiveData(startTime: String, endTime: String): LiveData<Int>

    @Query("SELECT COUNT(*) FROM job WHERE (scheduledDateTime IS NULL OR scheduledDateTime = '') AND status NOT IN (4, 5)")
    fun countWithoutDateAndWithoutRetryErrors(): LiveData<Int>

    @Query("SELECT * FROM job WHERE scheduledDateTime >= :startTime AND scheduledDateTime <= :endTime AND (status NOT IN (4, 5) OR pendingtransitionrequest > 0)")
    fun getInsidePeriodWithoutRetryErrors(startTime: String, endTime: String): Flow<List<JobEntity>>

    @Query("SELECT * FROM job WHERE open = 1 AND scheduledDateTime IS NOT NULL AND scheduledDateTime != ''")
    fun getAllOpenAndWithStartDate(): List<JobEntity>

    @Query("SELECT * FROM job WHERE open = 1 AND startDate IS NOT NULL AND startDate != '' AND startTime IS NOT NULL")
    fun getAllOpenAndWithStartDateAndTime(): List<JobEntity>

    // pendingUpdate is NOT NULL, so the flag is cleared with 0 (NULL failed the constraint).
    @Query("UPDATE job SET pendingtransitionrequest = 0 WHERE localId = :jobLocalId")
    fun removePendingUpdate(jobLocalId: Long)

    @Query("UPDATE job SET id = :jobId WHERE localId = :jobLocalId")
    fun updateServerId(jobLocalId: Long, jobId: Long)

    /**
     * Both updates commit together; job.id!! throws before any write if the job has no server id.
     */
    @Transaction
    fun removePendingUpdate(job: JobEntity) {
        updateServerId(job.localId, job.id!!)
        removePendingUpdate(job.localId)
    }

    /**
     * Any non-zero flag counts as pending, whether positive or negative.
     */
    @Query("SELECT * FROM job WHERE pendingtransitionrequest > 0 OR pendingtransitionrequest < 0")
    fun getAllWithPendingUpdate(): List<JobEntity>

    @Query("SELECT * FROM job WHERE localId = :localId AND (pendingtransitionrequest > 0 OR pendingtransitionrequest < 0)")
    fun getByLocalIdWithPendingUpdate(localId: Long): JobEntity?

    @Query("UPDATE job SET poiId = :poiId WHERE poiLocalId = :poiLocalId")
    fun updatePoiId(poiId: Long, poiLocalId: Long)

    /**
     * A null or empty constraint matches every row; otherwise it matches a substring in name or
     * description. Percent and underscore in the constraint act as LIKE wildcards.
     */
    @Query("SELECT * FROM job WHERE (name LIKE '%' || :constraint || '%' OR :constraint IS NULL OR :constraint = '') OR (description LIKE '%' || :constraint || '%' OR :constraint IS NULL OR :constraint = '')")
    fun fetchJobsByNameOrDescription(constraint: String?): List<JobEntity>

    @Query("SELECT * FROM job WHERE (statusName LIKE '%' || :constraint || '%' OR :constraint IS NULL OR :constraint = '')")
    fun fetchJobsByQueryLikeStatusName(constraint: String?): List<JobEntity>

    @Query("SELECT * FROM job WHERE (poiName LIKE '%' || :constraint || '%' OR :constraint IS NULL OR :constraint = '')")
    fun fetchJobsByQueryLikePoiName(constraint: String?): List<JobEntity>

    /**
     * Runs the three searches in one transaction so they read the same data. distinct keeps the
     * first occurrence by JobEntity equality, so name and description matches come first.
     */
    @Transaction
    fun searchJobs(constraint: String): List<JobEntity> {
        val jobsMatchingName = fetchJobsByNameOrDescription(constraint)
        val jobsMatchingStatus = fetchJobsByQueryLikeStatusName(constraint)
        val jobsMatchingPoi = fetchJobsByQueryLikePoiName(constraint)
        return (jobsMatchingName + jobsMatchingStatus + jobsMatchingPoi).distinct()
    }

    /**
     * startDate must be strictly after startDay, and startTime strictly below the given value.
     * excludeLocalId keeps the job being checked out of its own count.
     */
    @Query("SELECT count(*) FROM job WHERE name = :objective AND status != :status AND startDate > :startDay AND startTime < :startTime AND localId != :excludeLocalId")
    fun countSame(objective: String, status: Int, startDay: String, startTime: Long, excludeLocalId: Long): Int

    @Query("SELECT count(*) FROM job WHERE name = :objective AND status != :status AND startDate > :startDay AND localId != :excludeLocalId")
    fun countSameWithoutTime(objective: String, status: Int, startDay: String, excludeLocalId: Long): Int

    @Query("SELECT count(*) FROM job WHERE name = :objective AND status != :status AND localId != :excludeLocalId")
    fun countSameWithoutDate(objective: String, status: Int, excludeLocalId: Long): Int
}
