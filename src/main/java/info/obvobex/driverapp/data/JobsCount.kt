/*
 * Carries two integer job counts: the total and how many are completed.
 */
package info.obvobex.driverapp.data

data class JobsCount(
    val total: Int,
    val completed: Int
)
