/*
 * Converts a job status to the API model by copying its four fields.
 */
package info.obvobex.lib.jobs.repository

import info.obvobex.apirepository.model.ApiJobStatus
import info.obvobex.lib.jobs.JobStatus

fun JobStatus.toActiveApiJobStatus(): ApiJobStatus {
    return ApiJobStatus(id, name, color, workflowRole)
}
