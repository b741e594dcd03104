/*
 * Copies a stored pending form into the jobs library's PendingFormOfJob field by field. The
 * localJobId comes from the caller's jobId argument rather than from the form itself.
 */
package info.obvobex.driverapp.data

import info.obvobex.lib.jobs.models.PendingFormOfJob

internal fun PendingForm.toPendingFormOfJob(jobId: Long): PendingFormOfJob {
    return PendingFormOfJob(
        responseId = this.responseId,
        formId = this.formId,
        formTitle = this.formTitle,
        currentPage = this.currentPage,
        responses = this.responses,
        localJobId = jobId,
        timestamp = this.timestamp,
        completed = this.completed,
    )
}
