/*
 * A Room DAO for the completed_forms table. Rows may start with a local_job_id. When the job gets
 * its server id, updateJobIdOfFormsByLocalJobId moves the link into job_id and clears local_job_id
 * in the same statement. next() has no ORDER BY, so it returns whichever single row SQLite yields
 * first.
 */
package info.obvobex.driverapp.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface CompletedFormDao {

    @Insert()
    fun insert(completedForm: CompletedForm): Long

    @Delete
    fun delete(completedForm: CompletedForm)

    /**
     * A row is deleted only when it matches the type and both job links are null.
     */
    @Query("DELETE FROM completed_forms WHERE type = :type AND job_id IS NULL AND local_job_id IS NULL")
    fun deleteWithoutJobByType(type: Int)

    /**
     * Type 0 is what insertCompletedForm stores; rows holding a local_job_id belong to a job not
     * yet uploaded and are kept (checking job_id alone deleted them too).
     */
    fun deleteNormalWithoutJob() {
        deleteWithoutJobByType(0)
    }

    @Query("SELECT * FROM completed_forms WHERE dbId = :dbId")
    fun getByDatabaseId(dbId: Long): CompletedForm?

    @Query("SELECT * FROM completed_forms LIMIT 1")
    fun next(): CompletedForm?

    @Query("SELECT * FROM completed_forms")
    fun all(): List<CompletedForm>

    @Query("SELECT COUNT(*) FROM completed_forms")
    fun count(): Int

    /**
     * This sets both links on one row, matched by its primary key.
     */
    @Query("UPDATE completed_forms SET local_job_id = :localJobId, history_event_id = :historyEventId WHERE dbId = :formId")
    fun updateLocalJobIdAndEventIdOfForm(formId: Long, localJobId: Long, historyEventId: Long)

    /**
     * If id is null, the matched rows end with both links null. A later deleteWithoutJobByType
     * call for their type then removes them.
     */
    @Query("UPDATE completed_forms SET job_id = :id, local_job_id = NULL WHERE local_job_id = :localId")
    fun updateJobIdOfFormsByLocalJobId(localId: Long, id: Long?)

    @Query("SELECT * FROM completed_forms WHERE local_job_id = :localId")
    fun getByLocalJobId(localId: Long): List<CompletedForm>
}
