/*
 * Converts job types between API, Room entity and domain forms, copying id and name positionally.
 */
package info.obvobex.driverapp.data

import info.obvobex.apirepository.model.ApiJobType
import info.obvobex.lib.jobs.models.JobType

fun JobTypeEntity.toJobType(): JobType {
    return JobType(id, name)
}

fun ApiJobType.toJobTypeEntity(): JobTypeEntity {
    return JobTypeEntity(id, name)
}
