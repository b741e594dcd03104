/*
 * Exposes job types from the DAO as JobType models. They come either as a one-time list read on
 * the calling thread, or as a Flow whose query and mapping run on Dispatchers.IO.
 */
package info.obvobex.driverapp.data

import info.obvobex.lib.jobs.models.JobType
import info.obvobex.lib.jobs.repository.JobTypesRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

class DbJobTypesRepository(private val jobTypeDao: JobTypeDao): JobTypesRepository {
    override fun getJobTypes(): List<JobType> {
        return jobTypeDao.all().map { it.toJobType() }
    }

    override fun getJobTypesAsFlow(): Flow<List<JobType>> {
        // The first flowOn moves the DAO flow to IO, and the second moves the mapping, so the
        // collector's context only receives converted lists.
        return jobTypeDao.allAsFlow().flowOn(Dispatchers.IO).map { jobTypes ->
            jobTypes.map { it.toJobType() }
        }.flowOn(Dispatchers.IO)
    }
}
