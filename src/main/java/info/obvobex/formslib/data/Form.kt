/*
 * A Room row of a form definition, keyed by the formId column. The secondary constructor builds it
 * from a server FormSummary, with serverID as the key. toFormSummary converts it back, keeping the
 * deactivated flag and the POI lists.
 */
package info.obvobex.formslib.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import info.obvobex.formslib.models.FormSummary

/**
 * A form definition as stored: [json] is the whole definition the server sent.
 */
@Entity(tableName = "forms")
class Form(
    @PrimaryKey
    @ColumnInfo(name = "formId")
    val id: Long,
    val title: String,
    val description: String?,
    val checksum: String?,
    val json: String,
    val deactivated: Int,
    val formType: Int,
    val poiIds: ArrayList<Long>?,
    val poiGroupIds: ArrayList<Long>?,
) {
    @Ignore
    constructor(summary: FormSummary) : this(
        summary.serverID,
        summary.title,
        summary.description,
        summary.checksum,
        summary.json,
        summary.deactivated,
        summary.formType,
        summary.poiIds,
        summary.poiGroupIds,
    )

    /**
     * deactivated and the POI lists are not constructor arguments here, so they are set on the new
     * summary afterwards.
     */
    fun toFormSummary(): FormSummary =
        FormSummary(id, title, description, checksum, json, formType).also {
            it.deactivated = deactivated
            it.poiIds = poiIds
            it.poiGroupIds = poiGroupIds
        }
}
