/*
 * Room entity for the history_events table. Each row records a creation timestamp, a type code, a
 * title, a status code and optional extras text, and its id is generated on insert.
 */
package info.obvobex.driverapp.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "history_events")
class HistoryEvent(
        @PrimaryKey(autoGenerate = true)
        val id: Long,
        @ColumnInfo(name = "createdDate")
        val timestamp: Long,
        val type: Int,
        val title: String,
        @ColumnInfo(name = "wasSuccessful")
        val status: Int = STATUS_PENDING,
        val extras: String? = null
) {
    /**
     * Passing id 0 lets autoGenerate assign a new id when the row is inserted.
     */
    constructor(timestamp: Long, type: Int, title: String, status: Int, extras: String? = null) : this(0, timestamp, type, title, status, extras)
    /**
     * This constructor starts the event at STATUS_PENDING.
     */
    constructor(timestamp: Long, type: Int, title: String, extras: String? = null) : this(0, timestamp, type, title, STATUS_PENDING, extras)
    companion object {
        // These codes are stored as plain integers in the type column, so changing an existing
        // number would reinterpret rows already saved.
        const val TYPE_INSPECTION_FORM_FILLED = 1
        const val TYPE_NORMAL_FORM_FILLED = 2
        const val TYPE_REFUEL = 3
        const val TYPE_STATUS_UPDATE = 4
        const val TYPE_JOB_CREATED = 5
        const val TYPE_JOB_EDITED = 6
        const val TYPE_JOB_COMPLETED = 7
        const val TYPE_JOB_CANCELLED = 8
        const val TYPE_CREATE_POI = 9
        const val TYPE_EDIT_POI = 10
        const val TYPE_CREATE_POI_GROUP = 11
        const val TYPE_EDIT_POI_GROUP = 12
        // These values are stored in the column named wasSuccessful, but it holds three states
        // rather than a boolean, and 0 means OK.
        const val STATUS_OK = 0
        const val STATUS_ERROR = 1
        const val STATUS_PENDING = 2
    }
}
