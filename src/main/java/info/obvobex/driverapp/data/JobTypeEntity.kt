/*
 * A Room row of the job_types table, keyed by the job type's id.
 */
package info.obvobex.driverapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "job_types")
data class JobTypeEntity(
    @PrimaryKey
    val id: Long,
    val name: String
)
