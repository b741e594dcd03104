/*
 * Builds the jobs view models from repositories read off the Application. The Application must
 * implement PoisModule, FormsModule and JobsModule, while LogModule is optional. create tests the
 * requested class against four known types in turn and passes each its own subset of repositories.
 * Only the jobs list also gets the optional time bounds. Any other class is rejected with
 * IllegalArgumentException.
 */
package info.obvobex.lib.jobs

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import info.obvobex.apirepository.ApiJobsRepository
import info.obvobex.formslib.repository.FormsModule
import info.obvobex.formslib.repository.FormsRepository
import info.obvobex.lib.jobs.repository.JobStatusesRepository
import info.obvobex.lib.jobs.repository.JobTypesRepository
import info.obvobex.lib.jobs.repository.JobsModule
import info.obvobex.lib.jobs.repository.JobsRepository
import info.obvobex.lib.jobs.ui.SearchJobsViewModel
import info.obvobex.lib.log.LogModule
import info.obvobex.lib.log.Logger
import info.obvobex.lib.pois.PoisModule
import info.obvobex.lib.pois.data.PoiGroupRepository
import info.obvobex.lib.pois.data.PoiRepository

class ViewModelFactory(val app: Application, private val startTime: String? = null, private val endTime: String? = null) : ViewModelProvider.Factory {
    /**
     * A safe cast, so an app without LogModule yields a null logger, which the view models receive
     * as is.
     */
    private val logger: Logger? = (app as? LogModule)?.logger
    /**
     * Hard cast: an app lacking this module makes the factory's construction fail with
     * ClassCastException, before create is ever called.
     */
    private val poiRepository: PoiRepository = (app as PoisModule).poiRepository
    private val poiGroupRepository: PoiGroupRepository = (app as PoisModule).poiGroupRepository
    private val formsRepository: FormsRepository = (app as FormsModule).formsRepository
    private val apiJobsRepository: ApiJobsRepository = (app as JobsModule).apiJobsRepository
    private val jobsRepository: JobsRepository = (app as JobsModule).jobsRepository
    private val jobStatusesRepository: JobStatusesRepository = (app as JobsModule).jobStatusesRepository
    private val jobTypesRepository: JobTypesRepository = (app as JobsModule).jobTypesRepository

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Branches are tried top to bottom, and the first whose concrete class can be assigned to
        // modelClass wins. So asking for a shared supertype such as ViewModel itself would match
        // JobsListViewModel.
        val viewModel = when {
            // Only this view model receives startTime and endTime, which come from the fragment
            // helper's startDate and endDate.
            modelClass.isAssignableFrom(JobsListViewModel::class.java) ->
                JobsListViewModel(
                    apiJobsRepository,
                    jobsRepository,
                    jobStatusesRepository,
                    logger,
                    poiRepository,
                    poiGroupRepository,
                    startTime,
                    endTime
                )
            modelClass.isAssignableFrom(NewJobViewModel::class.java) ->
                NewJobViewModel(
                    jobsRepository,
                    jobStatusesRepository,
                    formsRepository,
                    jobTypesRepository
                )
            modelClass.isAssignableFrom(JobsViewModel::class.java) ->
                JobsViewModel(jobsRepository)
            modelClass.isAssignableFrom(SearchJobsViewModel::class.java) ->
                SearchJobsViewModel(
                    jobsRepository, jobStatusesRepository, logger, poiRepository, poiGroupRepository
                )
            else -> throw IllegalArgumentException("Unknown view model $modelClass")
        }
        // Reaching here means the built class is assignable to modelClass, so the instance really
        // is a T.
        return viewModel as T
    }
}
