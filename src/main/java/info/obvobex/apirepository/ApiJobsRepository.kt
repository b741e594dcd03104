package info.obvobex.apirepository

import info.obvobex.apirepository.model.ApiJob
import info.obvobex.apirepository.model.SendResult

/**
 * The server's jobs, as the jobs library sees them.
 */
interface ApiJobsRepository {
    fun createJob(job: ApiJob): SendResult

    fun updateJob(job: ApiJob): SendResult

    fun fetchById(id: Long): ApiJob?

    suspend fun fetchJobsAssignedToMe(changedDate: Long): List<ApiJob>?
}
