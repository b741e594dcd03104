/*
 * Builds one tab's job list as LiveData. A repository flow of jobs is reordered by a saved order
 * map, and jobs without a saved position are inserted by start time. Each job with a poi is then
 * paired with its poi and its group colour. The ViewModel chooses a date-range or undated query
 * from its constructor arguments. Refreshes, new orders and single fetched jobs are written
 * through the repository, and the list updates when that flow re-emits.
 */
package info.obvobex.lib.jobs

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import info.obvobex.apirepository.ApiJobsRepository
import info.obvobex.lib.jobs.adapters.Item
import info.obvobex.lib.jobs.adapters.PoiItem
import info.obvobex.lib.jobs.adapters.toAdapterItem
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.toJob
import info.obvobex.lib.jobs.repository.JobStatusesRepository
import info.obvobex.lib.jobs.repository.JobsRepository
import info.obvobex.lib.log.Logger
import info.obvobex.lib.pois.data.PoiGroupRepository
import info.obvobex.lib.pois.data.PoiRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import org.joda.time.LocalTime

/**
 * MAX_DAY and MAX_TIME fill in a missing start, so jobs without a start compare as the latest when
 * new jobs are placed.
 */
val MIN_DAY = LocalDate(1970, 1, 1)
val MAX_DAY = LocalDate(2999, 1, 1)
val MIN_DAY_TIME = LocalDateTime(1970, 1, 1, 0, 0, 0, 0)
val MAX_DAY_TIME = LocalDateTime(2999, 1, 1, 23, 59, 59, 999)
val MIN_TIME: LocalTime = LocalTime.MIDNIGHT
val MAX_TIME = LocalTime(23, 59, 59, 999)

/**
 * Example: with order {5→0, 2→1} and jobs [2, 7, 5], jobs 5 and 2 come first in that order, then
 * job 7 is placed by its start time.
 */
fun sortJobsByUserOrder(
    jobs: List<Job>,
    jobsOrder: Map<Long, Int>, // Map of the job id with the order of the job
    logger: Logger?
): List<Job> {

    logger?.v("Jobs order: $jobsOrder")

    // Find new jobs which have no order saved already and sort just the existing jobs
    val (jobsInOrder, newJobs) = jobs.partition { jobsOrder[it.localId] != null }

    // sortedBy is stable, so jobs with equal saved positions keep their incoming order.
    val sorted = jobsInOrder.sortedBy { job -> jobsOrder[job.localId] }
    logger?.v("Existing jobs sorted back $sorted")

    return insertNewJobsSorted(sorted, newJobs, logger).also { logger?.v("Final jobs $it") }
}

fun insertNewJobsSorted(
    existingJobsSortedBack: List<Job>,
    newJobs: List<Job>,
    logger: Logger?
): List<Job> {
    // New jobs are inserted one at a time, so each later new job also compares against new jobs
    // already placed.
    return existingJobsSortedBack.toMutableList().apply {
        if (newJobs.isNotEmpty()) {

            logger?.v("Existing jobs $existingJobsSortedBack new jobs $newJobs")

            newJobs.forEach {

                // startDateTime wins; otherwise startDay at 23:59:59.999; otherwise 2999-01-01 at
                // that time.
                val time = it.startDateTime ?: (it.startDay ?: MAX_DAY).toLocalDateTime(MAX_TIME)
                logger?.v("New job with time $time")

                // Last existing job that does not start after the new one
                val nearestIndex = indexOfLast { existing ->
                    val existingTime = existing.startDateTime ?: (existing.startDay ?: MAX_DAY)
                        .toLocalDateTime(MAX_TIME)
                    !time.isBefore(existingTime).also {
                        logger?.v("input: $time existing: $existingTime isBefore: $it")
                    }
                }

                logger?.v("Job nearest index: $nearestIndex")
                when {
                    // -1 means every existing job starts later, so the new job goes first.
                    nearestIndex == -1 -> 0
                    nearestIndex > size -> size
                    else -> nearestIndex + 1
                }.also { index ->
                    logger?.v("Add new job $it at position $index")
                    add(if (index != -1) index else 0, it)
                    logger?.v("Sorted jobs: $this")
                }
            }
        } else logger?.v("No new jobs")
    }
}

fun Flow<List<Job>>.toJobItems(
    poiRepository: PoiRepository,
    poiGroupRepository: PoiGroupRepository,
    logger: Logger?
): LiveData<List<Item.JobItem>> = map {
    // Only jobs with a poiId trigger lookups, and these run one job after another.
    it.map { job ->
        if (job.poiId != null) {

            logger?.v("Resolving poi=${job.poiId} for job=${job.id}")

            // When no poi is found, the group lookup receives null ids.
            val (poi, group) =  withContext(Dispatchers.IO) {
                val poi = poiRepository.getPoiByIds(job.localPoiId, job.poiId)
                val group = poiGroupRepository.getPoiGroup(
                    poi?.localGroupId,
                    poi?.serverGroupId
                )
                poi to group
            }
            // A group colour is passed only when a group was found.
            job.toAdapterItem(PoiItem.createOrNull(poi, group?.color))
        } else
            job.toAdapterItem()
    }
}.flowOn(Dispatchers.IO).asLiveData()

/**
 * The jobs of one tab: those between [startTime] and [endTime] ("yyyy-MM-dd"), or those without a
 * date when either is null, in the order the user gave them.
 */
class JobsListViewModel(
    private val apiJobsRepository: ApiJobsRepository,
    private val jobsRepository: JobsRepository,
    jobStatusesRepository: JobStatusesRepository,
    private val logger: Logger?,
    poiRepository: PoiRepository,
    poiGroupRepository: PoiGroupRepository,
    startTime: String?,
    endTime: String?
) : ViewModel() {

    val jobStatuses: LiveData<List<JobStatus>> = jobStatusesRepository.getJobStatuses().asLiveData()

    // Both bounds are needed for the date query. The order map is read again on each emission, so
    // a stored order takes effect on the next emission.
    val jobs: LiveData<List<Item.JobItem>> =
        (if (startTime != null && endTime != null) jobsRepository.getJobsWithoutRetryErrors(startTime, endTime)
        else jobsRepository.getJobsWithoutDateAndWithoutRetryErrors())
            .map { sortJobsByUserOrder(it, jobsRepository.getJobsOrder(), logger) }
            .toJobItems(poiRepository, poiGroupRepository, logger)

    // Null until the first refresh; true while a fetch runs.
    private val _swipeRefreshProgressVisible = MutableLiveData<Boolean?>()
    val swipeRefreshProgressVisible: LiveData<Boolean?> get() = _swipeRefreshProgressVisible

    /** Fetches the jobs from the server; the list follows through the repository */
    fun updateJobs() {
        viewModelScope.launch {
            _swipeRefreshProgressVisible.value = true
            // The flag is set on the main dispatcher, and only the fetch moves to IO.
            withContext(Dispatchers.IO) { jobsRepository.fetchFromNetworkAndUpdate() }
            _swipeRefreshProgressVisible.value = false
        }
    }

    fun storeJobsSorting(jobsOrder: Map<Long, Int>) {
        // The visible list reorders only once the jobs flow emits again.
        viewModelScope.launch(Dispatchers.IO) { jobsRepository.storeJobsOrder(jobsOrder) }
    }

    /** Fetches one job, e.g. one a notification told of, and stores it */
    fun updateSingleJob(jobServerId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            // A null response or a null conversion stores nothing.
            apiJobsRepository.fetchById(jobServerId)?.toJob()?.let { jobsRepository.updateJobs(listOf(it), false) }
        }
    }
}
