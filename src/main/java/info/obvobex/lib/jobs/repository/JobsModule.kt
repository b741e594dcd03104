/*
 * Declares what the jobs library needs from its host: repositories for jobs, statuses, types,
 * users and the API, callbacks for created and edited jobs, a reset of job order, and a suspending
 * store of a job with its status, form answers and optional location.
 */
package info.obvobex.lib.jobs.repository

import android.location.Location
import info.obvobex.apirepository.ApiJobsRepository
import info.obvobex.lib.jobs.FormResult
import info.obvobex.lib.jobs.JobStatus
import info.obvobex.lib.jobs.models.Job

interface JobsModule {
    val jobsRepository: JobsRepository
    val jobStatusesRepository: JobStatusesRepository
    val jobTypesRepository: JobTypesRepository
    val usersRepository: UsersRepository
    val apiJobsRepository: ApiJobsRepository

    fun jobEditedCallback(job: Job)
    fun jobCreatedCallback(job: Job)
    fun resetJobsOrder()
    /**
     * Suspends, so it must be called from a coroutine; location may be null.
     */
    suspend fun storeJob(job: Job, jobStatus: JobStatus, formResponseValues: List<FormResult>, location: Location?): Boolean

    companion object {
        const val Tag: String = "JOBS_MODULE"
        const val JOB_FROM_NOTIFICATION_ACTION: String = "job_from_notification_action"
        const val JOB_FROM_NOTIFICATION_ID_EXTRA: String = "job_from_notification_id_extra"
    }
}
