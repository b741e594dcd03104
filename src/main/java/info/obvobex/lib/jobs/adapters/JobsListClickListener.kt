/*
 * Callbacks from the jobs list: a tapped job, and the sort button with its current sorting.
 */
package info.obvobex.lib.jobs.adapters

import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.SortingOption

interface JobsListClickListener {
    fun onJobClicked(job: Job)
    fun onSortClicked(currentSortingOption: SortingOption)
}
