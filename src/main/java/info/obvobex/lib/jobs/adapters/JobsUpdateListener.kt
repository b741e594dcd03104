package info.obvobex.lib.jobs.adapters

import info.obvobex.lib.jobs.models.Job

/**
 * Told the jobs of a list in their new order after the user moved one.
 */
interface JobsUpdateListener {
    fun onJobsUpdated(jobs: List<Job>)
}
