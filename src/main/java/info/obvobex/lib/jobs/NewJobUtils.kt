/*
 * Loads form summaries for the given ids straight from the forms repository; as a suspend function
 * it needs a coroutine.
 */
package info.obvobex.lib.jobs

import info.obvobex.formslib.models.FormSummaryDAO
import info.obvobex.formslib.repository.FormsRepository

object NewJobUtils {
    /** The stored forms with these server ids */
    suspend fun loadSelectedForms(formsRepository: FormsRepository, formIds: List<Long>): List<FormSummaryDAO> =
        formsRepository.retrieveSimplifiedFormsSummaryByIds(formIds)
}
