/*
 * Room row in job_status for one job status; index sets the order the DAO queries return.
 */
package info.obvobex.driverapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "job_status")
data class JobStatusEntity(
    @PrimaryKey
    val id: Long,
    val name: String,
    val color: String,
    val workflowRole: Int,
    val index: Int
)
