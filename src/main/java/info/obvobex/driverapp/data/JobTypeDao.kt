/*
 * Stores job types in Room and reads them back as a Flow or as a list; a refresh clears the table
 * and refills it in one transaction.
 */
package info.obvobex.driverapp.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface JobTypeDao {
    /**
     * REPLACE means a repeated id keeps the last row written.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(jobTypes: List<JobTypeEntity>)

    @Query("DELETE FROM job_types")
    fun removeAll()

    /**
     * An empty list leaves the table empty after the commit.
     */
    @Transaction
    fun removeAndInsertAll(jobTypes: List<JobTypeEntity>) {
        removeAll()
        insert(jobTypes)
    }

    @Query("SELECT * FROM job_types")
    fun allAsFlow(): Flow<List<JobTypeEntity>>

    @Query("SELECT * FROM job_types")
    fun all(): List<JobTypeEntity>
}
