/*
 * Stores the job statuses in Room and reads them sorted by index as a Flow, as a plain list or
 * filtered by workflow role. updateJobStatuses replaces the whole table in one transaction.
 */
package info.obvobex.driverapp.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import info.obvobex.lib.jobs.JobStatus
import kotlinx.coroutines.flow.Flow

@Dao
interface JobStatusesDao {

    /**
     * index is quoted with backticks because it is an SQL keyword.
     */
    @Query("SELECT * FROM job_status ORDER BY `index` ASC")
    fun allAsFlow(): Flow<List<JobStatusEntity>>

    @Query("SELECT * FROM job_status ORDER BY `index` ASC")
    fun allAsList(): List<JobStatusEntity>

    @Query("DELETE FROM job_status")
    fun deleteAll()

    /**
     * Uses Room's default ABORT strategy, so a duplicate id throws instead of replacing the row.
     */
    @Insert
    fun insert(jobStatus: List<JobStatusEntity>): List<Long>

    @Query("DELETE FROM job_status WHERE id IN (:idList)")
    fun deleteIds(idList: List<Long>)

    @Query("SELECT * FROM job_status WHERE workflowRole = :workflow ORDER BY `index` ASC")
    fun filteredByWorkflow(workflow: Int): List<JobStatusEntity>

    @Query("SELECT * FROM job_status WHERE id = :statusId")
    fun getById(statusId: Int): JobStatus

    /**
     * Delete and insert commit together, so readers never see the emptied table in between; an
     * empty list leaves no statuses.
     */
    @Transaction
    fun updateJobStatuses(active: List<JobStatusEntity>) {
        deleteAll()
        insert(active)
    }
}
