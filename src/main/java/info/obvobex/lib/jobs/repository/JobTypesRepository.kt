package info.obvobex.lib.jobs.repository

import info.obvobex.lib.jobs.models.JobType
import kotlinx.coroutines.flow.Flow

interface JobTypesRepository {
    /** Blocking: call it off the main thread */
    fun getJobTypes(): List<JobType>

    fun getJobTypesAsFlow(): Flow<List<JobType>>
}
