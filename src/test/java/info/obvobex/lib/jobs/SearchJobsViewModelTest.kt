/*
 * Checks that SearchJobsViewModel passes the query to the repository and shows its matches, and
 * that the clear button and the start message switch as the query fills or empties. Its other
 * dependencies are an empty status list, null and two unused() proxies, so only the search path
 * can run.
 */
package info.obvobex.lib.jobs

import android.app.Application

import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.ui.SearchJobsViewModel

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SearchJobsViewModelTest {

    @Test
    fun aQueryShowsItsJobsAndTheClearButtonAndAnEmptyOneTheStartMessage() {
        val repository = ListJobsRepository(
            Job(localId = 1, objective = "Unload the truck", jobTypeId = null),
            Job(localId = 2, objective = "Sweep", jobTypeId = null)
        )
        val viewModel = SearchJobsViewModel(repository, statusesRepository(), null, unused(), unused())
        val results = mutableListOf<List<String>>()
        // Each emission is kept as a list of titles, so the waits below can match on the latest
        // one.
        viewModel.jobsSearchResult.observeForever { jobs -> results.add(jobs.map { it.job.objective }) }

        viewModel.updateSearchQuery("truck")
        waitFor { results.lastOrNull() == listOf("Unload the truck") }
        assertEquals(true, viewModel.showClearButton.value)
        assertEquals(false, viewModel.initialMessageEnabled.value)

        // The fake returns no jobs for a blank query, so the wait ends on an empty list.
        viewModel.updateSearchQuery("")
        waitFor { results.last().isEmpty() }
        assertEquals(false, viewModel.showClearButton.value)
        assertEquals(true, viewModel.initialMessageEnabled.value)
    }
}
