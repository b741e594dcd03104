package info.obvobex.lib.jobs

/**
 * Implemented by the host of the jobs lists to show each list's count on its tab.
 */
interface JobsCountListener {
    fun onJobsCountChanged(fragmentId: Int, count: Int)
    fun onClosedJobsCountChanged(count: Int)
}
