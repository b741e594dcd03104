package info.obvobex.driverapp.app

import info.obvobex.driverapp.data.JobEntity
import info.obvobex.lib.jobs.models.Job

/**
 * pendingUpdate defaults to true, so an entity built without it is marked pending; pass false when
 * the job should not be.
 */
fun Job.toJobEntity(pendingUpdate: Boolean = true): JobEntity {
    return JobEntity(
        localId,
        id,
        clientId,
        creationDateTime,
        objective,
        description,
        createdBy,
        status,
        assignedUserId,
        startDay,
        startDateTime,
        endDateTime,
        poiId,
        localPoiId,
        address,
        contactName,
        contactEmail,
        contactPhone,
        formIds,
        closedDateTime,
        lastStatusChangeDate,
        latestLocation,
        recurrence,
        pending = pendingUpdate,
        jobTypeId = jobTypeId
    )
}
