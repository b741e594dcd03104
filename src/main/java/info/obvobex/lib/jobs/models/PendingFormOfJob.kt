/*
 * Response to a job's form, with current page and completion flag.
 */
package info.obvobex.lib.jobs.models

data class PendingFormOfJob(
	val responseId: Long,
	val formId: Long,
	val formTitle: String,
	val currentPage: Int,
	val responses: String,
	val localJobId: Long,
	val timestamp: Long,
	val completed: Boolean
)
