/*
 * Holds the search state for the jobs search dialog. updateSearchQuery records the query, toggles
 * the clear button and asks JobsRepository to search. jobsSearchResult relays the repository's
 * result flow, converted to job items, as LiveData. Each emission also sets initialMessageEnabled
 * from the last recorded query, so an empty query gives the start prompt and a non-empty one the
 * no-results message.
 */
package info.obvobex.lib.jobs.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import info.obvobex.lib.jobs.JobStatus
import info.obvobex.lib.jobs.adapters.Item
import info.obvobex.lib.jobs.repository.JobStatusesRepository
import info.obvobex.lib.jobs.repository.JobsRepository
import info.obvobex.lib.jobs.toJobItems
import info.obvobex.lib.log.Logger
import info.obvobex.lib.pois.data.PoiGroupRepository
import info.obvobex.lib.pois.data.PoiRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach

class SearchJobsViewModel(
    private val jobsRepository: JobsRepository,
    jobStatusesRepository: JobStatusesRepository,
    logger: Logger?,
    poiRepository: PoiRepository,
    poiGroupRepository: PoiGroupRepository
) : ViewModel() {

    /**
     * Last non-null query. It is read in onEach when results arrive, so updateSearchQuery writes
     * it before calling searchJobs.
     */
    private var searchConstraint: String = ""

    private val _initialMessageEnabled = MutableLiveData(true)
    val initialMessageEnabled: LiveData<Boolean> get() = _initialMessageEnabled
    private val _showClearButton = MutableLiveData(false)
    val showClearButton: LiveData<Boolean> get() = _showClearButton
    val jobStatuses: LiveData<List<JobStatus>> =
        jobStatusesRepository.getJobStatuses().asLiveData()

    val jobsSearchResult: LiveData<List<Item.JobItem>> =
        jobsRepository.getJobsFromSearchQuery().flowOn(Dispatchers.IO)
            .onEach {
                // postValue works from any thread the collection runs on. For example, a query of
                // "  " trims to empty and yields true.
                _initialMessageEnabled.postValue(searchConstraint.trim().isEmpty())
            }
            .toJobItems(poiRepository, poiGroupRepository, logger)


    fun updateSearchQuery(constraint: String?) {
        // Null and "" hide the clear button, while "  " still shows it.
        _showClearButton.value = !constraint.isNullOrEmpty()
        // A null query keeps the previous constraint and triggers no new search.
        constraint?.let {
            searchConstraint = it
            jobsRepository.searchJobs(it)
        }
    }

}
