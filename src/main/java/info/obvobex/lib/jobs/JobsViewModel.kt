package info.obvobex.lib.jobs

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import info.obvobex.lib.jobs.repository.JobsRepository

/**
 * State of the jobs screen itself: whether the without-date tab has jobs to show.
 */
class JobsViewModel(jobsRepository: JobsRepository) : ViewModel() {
    val countJobsWithoutDate: LiveData<Int> = jobsRepository.countJobsWithoutDateAndWithoutRetryErrors()
}
