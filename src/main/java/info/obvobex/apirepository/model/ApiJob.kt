/*
 * Holds one job record read from or written to JSON by Gson, with most properties tied to
 * snake_case keys through @SerializedName. Dates are mostly kept as strings, while closedDate is a
 * Long. The id, status, schedule, closing, status-change, recurrence, location and job-type fields
 * are var, so they can be changed after construction.
 */
package info.obvobex.apirepository.model

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class ApiJob(
    @SerializedName("id")
    var id: Long?,
    @SerializedName("client_id")
    val clientId: Long?,
    @SerializedName("creation_date")
    val creationDate: String?,
    @SerializedName("objective")
    val objective: String,
    @SerializedName("description")
    val description: String? = null,
    @SerializedName("created_by")
    val createdBy: Long?,
    @SerializedName("status")
    var status: Int,
    @SerializedName("assigned_user_id")
    val assignedUserId: Long? = null,
    @SerializedName("start_date")
    var startDate: String?,
    @SerializedName("start_time")
    var startTime: String?,
    @SerializedName("duration")
    val duration: Int?,
    @SerializedName("poi_id")
    val poiId: Long?,
    @SerializedName("address")
    val address: String?,
    @SerializedName("contact_name")
    val contactName: String?,
    @SerializedName("contact_email")
    val contactEmail: String?,
    @SerializedName("phone_number")
    val phoneNumber: String?,
    @SerializedName("form_ids")
    val formIds: List<Long> = emptyList(),
    @SerializedName("closed_date")
    var closedDate: Long?,
    @SerializedName("last_status_change_date")
    var lastStatusChangeDate: String? = null,
    var latestLocation: ApiLatestLocation? = null,
    @SerializedName("recurrence_frequency")
    var recurrenceFrequency: String?,
    @SerializedName("recurrence_interval")
    var recurrenceInterval: String?,
    @SerializedName("recurrence_end_date")
    var recurrenceEndDate: String?,
    @SerializedName("recurrence_exceptions")
    var recurrenceExceptions: List<Long>?,
    @JsonAdapter(EmptyStringToLongTypeAdapter::class)
    @SerializedName("job_type_id")
    var jobTypeId:Long?
) {
    // These date and time patterns are kept as constants; nothing in this class uses them.
    companion object {
        /**
         * Date, then 24-hour time, then Z for a numeric zone offset such as +0100.
         */
        const val ISO_DATE_FORMAT = "yyyy-MM-dd HH:mm:ssZ"
        /**
         * The day-only part of ISO_DATE_FORMAT.
         */
        const val START_DAY_FORMAT = "yyyy-MM-dd"
        /**
         * The time-only part of ISO_DATE_FORMAT, with no zone offset.
         */
        const val START_TIME_FORMAT = "HH:mm:ss"
    }
}
