/*
 * Serves job statuses from the DAO as library JobStatus values, converting every entity through
 * toJobStatus before it leaves. Callers can get the statuses matching workflow value 1 once, watch
 * all statuses as a Flow, or load all of them once on the IO dispatcher. The preset-disable flag
 * comes from SharedPreferences, not from the DAO.
 */
package info.obvobex.driverapp.data

import android.content.SharedPreferences

import info.obvobex.lib.jobs.JobStatus
import info.obvobex.lib.jobs.repository.JobStatusesRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DbJobStatusRepository(private val jobStatusesDao: JobStatusesDao, private val preferences: SharedPreferences) : JobStatusesRepository {

    companion object {
        private const val PREF_DISABLE_PRESETS_JOB_STATUSES = "tracker.prefs.disable_preset_job_statuses"
    }

    /**
     * Every read and write goes straight to SharedPreferences, with no cached copy. An unset key
     * reads as false, and the setter saves with apply, which writes asynchronously.
     */
    private var isDisablePresetJobStatuses: Boolean
        get() = preferences.getBoolean(PREF_DISABLE_PRESETS_JOB_STATUSES, false)
        set(value) = preferences.edit().putBoolean(PREF_DISABLE_PRESETS_JOB_STATUSES, value).apply()

    override suspend fun getCompletedWorkflowJobStatuses(): List<JobStatus> {
        // This runs on the caller's coroutine context, unlike getJobStatusesList, so the caller
        // decides which dispatcher does the DAO work.
        return jobStatusesDao.filteredByWorkflow(1).map { jobStatusEntity -> jobStatusEntity.toJobStatus() }
    }

    override fun getJobStatuses(): Flow<List<JobStatus>> {
        // Each list the DAO emits is mapped as a whole, so collectors receive a freshly converted
        // JobStatus list on every emission.
        return jobStatusesDao.allAsFlow().map { list -> list.map { jobStatusEntity -> jobStatusEntity.toJobStatus() } }
    }

    override suspend fun isDisablePresetJobStatuses(): Boolean {
        return isDisablePresetJobStatuses
    }

    override suspend fun getJobStatusesList(): List<JobStatus> {
        // Both the DAO read and the mapping run on Dispatchers.IO, so suspending callers on the
        // main thread do not block.
        return withContext(Dispatchers.IO){ jobStatusesDao.allAsList().map { jobStatusEntity -> jobStatusEntity.toJobStatus() } }
    }
}
