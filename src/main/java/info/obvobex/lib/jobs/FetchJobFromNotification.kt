package info.obvobex.lib.jobs

import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.toJob

internal suspend fun JobActivity.fetchJobFromNotification(jobId: Long): Job? {
    val apiJob = jobsModule.apiJobsRepository.fetchById(id = jobId)

    // A missing remote job gives null and nothing is written locally.
    val job: Job? = apiJob?.toJob()
    if (job != null) {
        // Save job locally
        jobsModule.jobsRepository.updateJobs(jobs = listOf(job), false)
    }

    // The stored copy, as forms and status changes need its local id
    return job?.let { jobsModule.jobsRepository.getJobByServerId(jobId) }
}
