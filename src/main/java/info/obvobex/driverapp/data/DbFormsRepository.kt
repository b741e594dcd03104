/*
 * Implements FormsRepository on top of Api, FormDao, CompletedFormDao and PendingFormDao. Form
 * definitions are fetched from the API; updateForms replaces the stored set wholesale and records
 * the change date on App. Finished responses go to completed_forms as type 0, the type that
 * CompletedFormDao.deleteNormalWithoutJob clears. In-progress forms are kept as pending forms only
 * if they are completed or belong to a job. For a job, an existing uncompleted pending form for
 * the same form is updated in place rather than duplicated.
 */
package info.obvobex.driverapp.data

import info.obvobex.driverapp.app.App
import info.obvobex.driverapp.network.Api
import info.obvobex.formslib.models.FormSummary
import info.obvobex.formslib.models.FormSummaryDAO
import info.obvobex.formslib.repository.FormsListResponse
import info.obvobex.formslib.repository.FormsRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/**
 * Implementation of the FormsRepository interface, for the Room database.
 */
class DbFormsRepository(private val formsDao: FormDao,
                        private val completedFormDao: CompletedFormDao,
                        private val pendingFormDao: PendingFormDao,
                        private val app: App,
                        private val api: Api,
                        ): FormsRepository {

    override suspend fun fetchForms(): FormsListResponse {
        val formsListResponse = api.getForms(0)

        // The API result's fields are copied unchanged into formslib's FormsListResponse.
        return FormsListResponse(
                formsListResponse.success,
                formsListResponse.availableFormIds,
                formsListResponse.forms,
        )
    }

    override fun getSimplifiedFormsDefinitionsByIds(formIds: List<Long>): Flow<List<FormSummaryDAO>> {
        // The first flowOn runs the DAO flow on IO, and the trailing one also keeps the mapping
        // off the collector's thread. Unlike toFormSummaryDAO, this mapping carries poiIds and
        // poiGroupIds.
        return formsDao.getNonInspectionFormsListByIdsAsFlow(formIds).flowOn(Dispatchers.IO).map {
            it.map { form ->
                FormSummaryDAO(
                        form.id,
                        form.id,
                        form.title,
                        form.description,
                        form.poiIds,
                        form.poiGroupIds,
                )
            }
        }.flowOn(Dispatchers.IO)
    }

    override suspend fun insertCompletedForm(
        formId: Long,
        name: String,
        timestamp: Long,
        response: String,
        poiServerId: Long?,
        poiLocalId: Long?
    ): Long {
        // No job or local job id is set here, so the row qualifies for deleteNormalWithoutJob
        // unless updateLocalJobIdAndEventIdOfForm links it later.
        val completedForm =
            CompletedForm(formId, name, timestamp, response, 0,
                    poiServerId = poiServerId, poiLocalId = poiLocalId)

        // This returns the dbId that Room generated.
        return completedFormDao.insert(completedForm)
    }

    override suspend fun retrieveCompleteFormSummary(serverId: Long): FormSummary? =
            formsDao.getByServerId(serverId)?.toFormSummary()

    /**
     * The toFormSummaryDAO mapping drops the POI fields, so these summaries carry only ids, title
     * and description.
     */
    override suspend fun retrieveSimplifiedFormsSummary(): List<FormSummaryDAO> {
        return formsDao.getNonInspectionFormsList().map { it.toFormSummaryDAO() }
    }

    override suspend fun retrieveSimplifiedFormsSummaryByIds(formIds: List<Long>): List<FormSummaryDAO> {
        return formsDao.getNonInspectionFormsListByIds(formIds).map { it.toFormSummaryDAO() }
    }

    override suspend fun storeFormInProgress(
        formId: Long,
        formTitle: String,
        responses: String,
        currentPage: Int,
        jobId: Long?,
        timestamp: Long,
        completed: Boolean
    ) {
        // Only completed forms or forms belonging to a job are kept as pending forms
        if(completed || jobId != null) {
            // Only job forms look for an existing row. A completed form with no job always gets a
            // new pending row.
            val sameForm = if (jobId != null) {
                    // Only a pending form that is not yet completed matches. If the job's form is
                    // already completed, a further store inserts a second row.
                    pendingFormDao.getSinglePendingFormFromJobNotCompleted(jobId, formId)
                } else
                null

            if (sameForm == null)
                // The existing row keeps its identity, jobId and responseId; only its progress
                // fields change.
                pendingFormDao.insert(
                    PendingForm(
                        0,
                        0,
                        formId,
                        formTitle,
                        currentPage,
                        responses,
                        jobId,
                        null,
                        timestamp,
                        completed
                    )
                )
            else
                pendingFormDao.update(
                    sameForm.copy(
                        formTitle = formTitle,
                        currentPage = currentPage,
                        responses = responses,
                        timestamp = timestamp,
                        completed = completed
                    )
                )
        }
    }

    override suspend fun updateForms(forms: List<FormSummary>?, changedDate: Long) {
        // A null list leaves the stored definitions untouched, but changedDate is still recorded
        // below.
        forms?.let {
            formsDao.deleteAllAndInsert(forms.map { form -> form.toForm() })
        }

        app.formsChangedDate = changedDate
    }

    override suspend fun updateResponseIdOfFormInProgress(
        formId: Long,
        jobId: Long,
        responseId: Long
    ) {
        // Unlike the lookup in storeFormInProgress, this lookup does not exclude completed pending
        // forms. If no row matches, the call does nothing.
        pendingFormDao.getSinglePendingFormFromJob(jobId, formId)?.let {
            pendingFormDao.update(it.copy(responseId = responseId))
        }
    }
}
