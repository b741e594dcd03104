/*
 * Builds a JobStatus by passing id, name, color, workflowRole and index by position, so their
 * order must match the JobStatus constructor.
 */
package info.obvobex.driverapp.data

import info.obvobex.lib.jobs.JobStatus

fun JobStatusEntity.toJobStatus(): JobStatus {
    return JobStatus(id, name, color, workflowRole, index)
}
