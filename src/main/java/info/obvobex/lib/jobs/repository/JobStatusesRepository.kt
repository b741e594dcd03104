/*
 * Reads job statuses once, or as a Flow, and reads whether preset job statuses are disabled.
 */
package info.obvobex.lib.jobs.repository

import info.obvobex.lib.jobs.JobStatus
import kotlinx.coroutines.flow.Flow

interface JobStatusesRepository {
    suspend fun getCompletedWorkflowJobStatuses(): List<JobStatus>

    fun getJobStatuses(): Flow<List<JobStatus>>

    suspend fun isDisablePresetJobStatuses(): Boolean

    suspend fun getJobStatusesList(): List<JobStatus>
}
