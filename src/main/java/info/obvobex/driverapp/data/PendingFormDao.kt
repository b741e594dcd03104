/*
 * Room access to the pending_forms table, whose rows are looked up by local job, form and
 * completed flag. Inserting with an existing id replaces that row. The Flow query re-emits
 * whenever the table changes, while the other queries return a one-off snapshot.
 */
package info.obvobex.driverapp.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PendingFormDao {

    // Insert

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(pendingForm: PendingForm): Long

    // Query

    @Query("SELECT * FROM pending_forms WHERE localJobId = :jobId")
    fun getAllFromJobAsFlow(jobId: Long): Flow<List<PendingForm>>

    /**
     * Blocking one-time counterpart of getAllFromJobAsFlow, with the same filter.
     */
    @Query("SELECT * FROM pending_forms WHERE localJobId = :jobId")
    fun getAllFromJob(jobId: Long): List<PendingForm>

    /**
     * Room stores Boolean as 0 or 1, so completed = 1 matches rows whose completed is true.
     */
    @Query("SELECT * FROM pending_forms WHERE completed = 1")
    fun getAllCompleted(): List<PendingForm>

    /**
     * Completed rows are not excluded, so with several matches any one of them may come back; null
     * when none match.
     */
    @Query("SELECT * FROM pending_forms WHERE localJobId = :localJobId AND formId = :formId LIMIT 1")
    fun getSinglePendingFormFromJob(localJobId: Long, formId: Long): PendingForm?

    @Query("SELECT * FROM pending_forms WHERE localJobId = :localJobId AND formId = :formId AND completed = 0 LIMIT 1")
    fun getSinglePendingFormFromJobNotCompleted(localJobId: Long, formId: Long): PendingForm?

    @Query("SELECT * FROM pending_forms WHERE localJobId = :localJobId AND completed = 0")
    fun getFromJobNotCompleted(localJobId: Long): List<PendingForm>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM pending_forms WHERE id = :id LIMIT 1")
    fun getById(id: Long): PendingForm?

    // Update

    @Update
    fun update(pendingForm: PendingForm)

    // Delete

    @Delete
    fun delete(pendingForm: PendingForm)

    /**
     * Deletes the completed rows for this job and form; one still being filled stays.
     */
    @Query("DELETE FROM pending_forms WHERE localJobId = :jobLocalId AND formId = :surveyID AND completed = 1")
    fun deleteCompletedForJob(jobLocalId: Long, surveyID: Long)
}
