package info.obvobex.apirepository

import com.google.gson.Gson
import info.obvobex.apirepository.model.ApiJob
import info.obvobex.lib.pois.api.toStringMap

/**
 * The form fields of a job create or update, under the JSON names; lists are comma-separated and
 * the latest location is its JSON. Null and empty values are left out.
 */
fun ApiJob.toMap(): Map<String, String> = mapOf(
    "id" to id,
    "client_id" to clientId,
    "creation_date" to creationDate,
    "objective" to objective,
    "description" to description,
    "created_by" to createdBy,
    "status" to status,
    "assigned_user_id" to assignedUserId,
    "start_date" to startDate,
    "start_time" to startTime,
    "duration" to duration,
    "poi_id" to poiId,
    "address" to address,
    "contact_name" to contactName,
    "contact_email" to contactEmail,
    "phone_number" to phoneNumber,
    "form_ids" to formIds.joinToString(","),
    "closed_date" to closedDate,
    "last_status_change_date" to lastStatusChangeDate,
    "latestLocation" to latestLocation?.let { Gson().toJson(it) },
    "recurrence_frequency" to recurrenceFrequency,
    "recurrence_interval" to recurrenceInterval,
    "recurrence_end_date" to recurrenceEndDate,
    "recurrence_exceptions" to recurrenceExceptions?.joinToString(","),
    "job_type_id" to jobTypeId,
).toStringMap()
