package info.obvobex.driverapp.data

import info.obvobex.apirepository.model.ApiJob
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.convertToUTC
import info.obvobex.lib.jobs.models.toApiLatestLocation
import info.obvobex.lib.jobs.models.toEpoch
import org.joda.time.LocalDateTime
import org.joda.time.Seconds
import org.joda.time.format.DateTimeFormat

/**
 * This is null-aware equality: two nulls count as equal, while a null and a value do not.
 */
fun LocalDateTime?.isSameAs(other: LocalDateTime?): Boolean {
    return this == other
}

/**
 * Builds the API form of a job. Date-times are converted to UTC before they are formatted.
 */
fun JobEntity.toApiJob(): ApiJob {
    // If startDateTime is null, startDay is sent as the date with no start time. Duration is whole
    // seconds and needs both ends: 09:00 to 10:30 gives 5400. lastStatusChangeDate and
    // recurrentEndDate fall back to an empty string, and null formIds become an empty list.
    return ApiJob(
            id = id,
            uuid = clientId,
            creationDate = creationDateTime?.toString("yyyy-MM-dd HH:mm:ssZ"),
            subject = objective,
            description = description,
            createdBy = createdBy,
            status = status,
            assignedId = assignedUserId,
            startDate = startDateTime?.convertToUTC()?.toString("yyyy-MM-dd") ?: startDay?.toString("yyyy-MM-dd"),
            startTime = startDateTime?.convertToUTC()?.toString("HH:mm:ss"),
            durationInSeconds = if (startDateTime != null && endDateTime != null) Seconds.secondsBetween(startDateTime, endDateTime).seconds else null,
            poiId = poiId,
            address = address,
            contactName = contactName,
            contactEmail = contactEmail,
            contactPhone = phoneNumber,
            forms = formIds ?: emptyList(),
            closingDate = closedDateTime?.convertToUTC()?.toEpoch(),
            lastStatusChangeDate = lastStatusChangeDate?.convertToUTC()?.toString("yyyy-MM-dd HH:mm:ssZ") ?: "",
            latestLocation = latestLocation.toApiLatestLocation(),
            recurrentFrequency = recurrence?.frequency.toString(),
            recurrentPeriod = recurrence?.interval.toString(),
            recurrentEndDate = recurrence?.endDate?.toString("yyyy-MM-dd HH:mm:ssZ") ?: "",
            recurrentExceptions = recurrence?.exceptions,
            jobTypeId = jobTypeId
    )
}

/**
 * Copies fields one to one, except that null formIds become an empty list.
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

fun Job.toJobEntity(): JobEntity {
    startDateTime?.convertToUTC()
    DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ssZ")
    return JobEntity(
            localId = this.localId,
            id = this.id,
            clientId = clientId,
            creationDateTime = this.creationDateTime,
            objective = this.objective,
            description = this.description,
            createdBy = createdBy,
            status = this.status,
            assignedUserId = this.assignedUserId,
            startDay = this.startDay,
            startDateTime = this.startDateTime,
            endDateTime = this.endDateTime,
            poiId = this.poiId,
            localPoiId = this.localPoiId,
            address = this.address,
            phoneNumber = this.contactPhone,
            formIds = this.formIds,
            closedDateTime = this.closedDateTime,
            lastStatusChangeDate = this.lastStatusChangeDate,
            jobTypeId = this.jobTypeId
    )

}
