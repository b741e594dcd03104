package info.obvobex.formslib.repository

import info.obvobex.formslib.models.FormSummary
import info.obvobex.formslib.models.FormSummaryDAO
import kotlinx.coroutines.flow.Flow

/**
 * The forms the library shows and the answers it stores, as the application keeps them.
 */
interface FormsRepository {
    suspend fun fetchForms(): FormsListResponse

    fun getSimplifiedFormsDefinitionsByIds(formIds: List<Long>): Flow<List<FormSummaryDAO>>

    suspend fun insertCompletedForm(
        formId: Long,
        name: String,
        timestamp: Long,
        response: String,
        poiServerId: Long?,
        poiLocalId: Long?,
    ): Long

    suspend fun retrieveCompleteFormSummary(serverId: Long): FormSummary?

    suspend fun retrieveSimplifiedFormsSummary(): List<FormSummaryDAO>

    suspend fun retrieveSimplifiedFormsSummaryByIds(formIds: List<Long>): List<FormSummaryDAO>

    /** Keeps a form being filled, or a filled one of a job, until it is sent */
    suspend fun storeFormInProgress(
        formId: Long,
        formTitle: String,
        responses: String,
        currentPage: Int,
        jobId: Long?,
        timestamp: Long,
        completed: Boolean,
    )

    suspend fun updateForms(forms: List<FormSummary>?, changedDate: Long)

    suspend fun updateResponseIdOfFormInProgress(formId: Long, jobId: Long, responseId: Long)
}
