/*
 * A Room row for one submitted form response, built on AbstractCompletedForm and linked by
 * optional ids to a vehicle, driver, history event, job or POI. The secondary constructor passes
 * dbId 0, so Room assigns the key on insert, and always leaves jobId null. A form can first be
 * tied to a local job id, which CompletedFormDao later swaps for the server job id.
 */
package info.obvobex.driverapp.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import info.obvobex.formslib.data.AbstractCompletedForm

/**
 * These indexes back the DAO statements that filter on job_id and local_job_id: the delete of
 * forms without a job, the update by local job id and the lookup by local job id.
 */
@Entity(tableName = "completed_forms",
        indices = [Index("job_id"), Index("local_job_id")])
class CompletedForm(@PrimaryKey(autoGenerate = true) val dbId: Long,
                    id: Long,
                    name: String,
                    timestamp: Long,
                    jsonResponses: String,
                    val type: Int,
                    @ColumnInfo(name = "vehicle_id") val vehicleId: Long? = null,
                    @ColumnInfo(name = "driver_id") val driverId: Long? = null,
                    @ColumnInfo(name = "history_event_id") val historyEventId: Long? = null,
                    @ColumnInfo(name = "job_id") val jobId: Long? = null,
                    @ColumnInfo(name = "local_job_id") val localJobId: Long?,
                    @ColumnInfo(name = "poi_server_id") val poiServerId: Long? = null,
                    @ColumnInfo(name = "poi_local_id") val poiLocalId: Long? = null,
                    ) : AbstractCompletedForm(
        id,
        name,
        timestamp,
        jsonResponses
) {

    /**
     * The surveyId argument fills the inherited id. The primary constructor has no default for
     * localJobId, so it must always be passed; this constructor defaults it to null.
     */
    constructor(
        surveyId: Long,
        name: String,
        timestamp: Long,
        jsonResponses: String,
        type: Int,
        vehicleId: Long? = null,
        driverId: Long? = null,
        historyEventId: Long? = null,
        localJobId: Long? = null,
        poiServerId: Long? = null,
        poiLocalId: Long? = null
    ) : this(
            0, surveyId, name, timestamp, jsonResponses, type,
            vehicleId, driverId, historyEventId, null, localJobId, poiServerId, poiLocalId,
    )

}
