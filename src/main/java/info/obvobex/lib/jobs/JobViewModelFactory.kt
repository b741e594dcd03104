/*
 * Builds JobViewModel instances for one job and an optional set of form ids, pulling its three
 * repositories from the Application. The Application must implement both FormsModule and
 * JobsModule.
 */
package info.obvobex.lib.jobs

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import info.obvobex.formslib.repository.FormsModule
import info.obvobex.formslib.repository.FormsRepository
import info.obvobex.lib.jobs.repository.JobTypesRepository
import info.obvobex.lib.jobs.repository.JobsModule
import info.obvobex.lib.jobs.repository.JobsRepository

class JobViewModelFactory(val app: Application,
                          private val jobLocalId: Long,
                          private val formIds: List<Long>? = null
) : ViewModelProvider.Factory {
    /**
     * Each cast throws ClassCastException when the factory is constructed, not when create is
     * called, if the Application lacks that module interface.
     */
    private val formsRepository: FormsRepository = (app as FormsModule).formsRepository
    private val jobsRepository: JobsRepository = (app as JobsModule).jobsRepository
    private val jobTypesRepository: JobTypesRepository = (app as JobsModule).jobTypesRepository

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Accepts JobViewModel or any of its supertypes, so the unchecked cast to T holds.
        if (modelClass.isAssignableFrom(JobViewModel::class.java)) {
            return JobViewModel(
                jobsRepository, formsRepository, jobTypesRepository, jobLocalId, formIds) as T
        }
        // Any other requested class fails fast.
        throw IllegalArgumentException("Unknown view model $modelClass")
    }
}
