/*
 * Converts a stored JobEntity into the API model and into the domain Job. toApiJob shifts
 * date-times to UTC and formats them as strings or epoch values, while toJob copies fields across
 * unchanged apart from renaming phoneNumber to contactPhone. Both replace a null formIds with an
 * empty list.
 */
package info.obvobex.driverapp.data

import info.obvobex.apirepository.model.ApiJob
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.convertToUTC
import info.obvobex.lib.jobs.models.toApiLatestLocation
import info.obvobex.lib.jobs.models.toEpoch
import org.joda.time.LocalDateTime
import org.joda.time.Seconds

/**
 * Plain equality, so two nulls count as the same and a null never matches a value.
 */
infix fun LocalDateTime?.isSameAs(other: LocalDateTime?): Boolean {
    return this == other
}

/**
 * startDate falls back to startDay when there is no startDateTime. duration is the whole seconds
 * between start and end, computed before any UTC shift (09:00 to 10:30 gives 5400), and stays null
 * unless both ends are set. A missing lastStatusChangeDate or recurrence end date becomes an empty
 * string.
 */
fun JobEntity.toApiJob(): ApiJob {
    return ApiJob(
            id = id,
            clientId = clientId,
            creationDate = creationDateTime?.convertToUTC()?.toString("yyyy-MM-dd HH:mm:ssZ"),
            objective = objective,
            description = description,
            createdBy = createdBy,
            status = status,
            assignedUserId = assignedUserId,
            startDate = startDateTime?.convertToUTC()?.toString("yyyy-MM-dd") ?: startDay?.toString("yyyy-MM-dd"),
            startTime = startDateTime?.convertToUTC()?.toString("HH:mm:ss"),
            duration = if (startDateTime != null && endDateTime != null) Seconds.secondsBetween(startDateTime, endDateTime).seconds else null,
            poiId = poiId,
            address = address,
            contactName = contactName,
            contactEmail = contactEmail,
            phoneNumber = phoneNumber,
            formIds = formIds ?: emptyList(),
            closedDate = closedDateTime?.convertToUTC()?.toEpoch(),
            lastStatusChangeDate = lastStatusChangeDate?.convertToUTC()?.toString("yyyy-MM-dd HH:mm:ssZ") ?: "",
            latestLocation = latestLocation.toApiLatestLocation(),
            recurrenceFrequency = recurrence?.frequency.toString(),
            recurrenceInterval = recurrence?.interval.toString(),
            recurrenceEndDate = recurrence?.endDate?.convertToUTC()?.toString("yyyy-MM-dd HH:mm:ssZ") ?: "",
            recurrenceExceptions = recurrence?.exceptions,
            jobTypeId = jobTypeId
    )
}

/**
 * Unlike toApiJob, keeps localId, localPoiId and endDateTime and does no time zone conversion or
 * string formatting.
 */
fun JobEntity.toJob(): Job {
    return Job(
            localId = localId,
            id = id,
            clientId = clientId,
            creationDateTime = creationDateTime,
            objective = objective,
            description = description,
            createdBy = createdBy,
            status = status,
            assignedUserId = assignedUserId,
            startDay = startDay,
            startDateTime = startDateTime,
            endDateTime = endDateTime,
            poiId = poiId,
            localPoiId = localPoiId,
            address = address,
            contactName = contactName,
            contactEmail = contactEmail,
            contactPhone = phoneNumber,
            formIds = formIds ?: emptyList(),
            closedDateTime = closedDateTime,
            lastStatusChangeDate = lastStatusChangeDate,
            latestLocation = latestLocation,
            recurrence = recurrence,
            jobTypeId = jobTypeId
    )

}
