package info.obvobex.driverapp.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Entity class which represents an entry in a table.
 */
@Entity(tableName = "pending_forms")
data class PendingForm(
    @PrimaryKey(autoGenerate = true) val id: Long,
    val responseId: Long,
    val formId: Long,
    /** Not indexed in the DB. */
    val formTitle: String,
    val currentPage: Int,
    val responses: String,
    /**
     * Optional DB column for connecting the local job with the form.
     */
    @ColumnInfo(index = true)
    val localJobId: Long?,
    @ColumnInfo(index = true)
    val customEventGUID: String?,
    val timestamp: Long,
    val completed: Boolean = false,
    val readyToSend: Boolean = false
)
