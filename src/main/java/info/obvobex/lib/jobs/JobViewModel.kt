/*
 * Exposes one job's form definitions and pending forms as LiveData, loads job types off the main
 * thread, and stores a completed form response for the job. Storing runs in viewModelScope:
 * parsing, inserting and linking happen on the IO dispatcher, then the resulting id decides back
 * on the main thread whether to raise the error event. The repositories are shared with whatever
 * else holds them, and jobLocalId ties every query and link to a single job.
 */
package info.obvobex.lib.jobs

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope

import info.obvobex.formslib.models.FormSummaryDAO
import info.obvobex.formslib.repository.FormsRepository
import info.obvobex.lib.jobs.models.Event
import info.obvobex.lib.jobs.models.JobType
import info.obvobex.lib.jobs.models.PendingFormOfJob
import info.obvobex.lib.jobs.repository.JobTypesRepository
import info.obvobex.lib.jobs.repository.JobsRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.emptyFlow

import org.json.JSONException
import org.json.JSONObject

class JobViewModel(
        private val jobsRepository: JobsRepository,
        private val formsRepository: FormsRepository,
        private val jobTypesRepository: JobTypesRepository,
        private val jobLocalId: Long,
        private val formIds: List<Long>?) : ViewModel() {

    /**
     * When formIds is null, an empty flow backs this LiveData, so observers never receive a value,
     * not even an empty list.
     */
    val forms: LiveData<List<FormSummaryDAO>> =
            formIds?.let {
                formsRepository.getSimplifiedFormsDefinitionsByIds(formIds).asLiveData(Dispatchers.IO)
            } ?: emptyFlow<List<FormSummaryDAO>>().asLiveData()

    /**
     * Backed by the repository flow, so the list re-emits as the job's pending forms change in
     * storage.
     */
    val pendingForms: LiveData<List<PendingFormOfJob>> =
            jobsRepository.getPendingFormsOfJobAsFlow(jobLocalId).asLiveData(Dispatchers.IO)

    /**
     * Set to Event(true) only when storing a form ends with the -1 sentinel id.
     */
    private val _showFormErrorToast = MutableLiveData<Event<Boolean>>()
    val showFormErrorToast: LiveData<Event<Boolean>>
        get() = _showFormErrorToast

    suspend fun getJobTypes(): List<JobType> = withContext(Dispatchers.IO) { jobTypesRepository.getJobTypes() }

    fun storeForm(jobId: Long?,
                  formId: Long,
                  formName: String,
                  responses: String,
                  timestamp: Long,
                  poiServerId: Long?,
                  poiLocalId: Long?) {
        // Runs in a coroutine that survives the configuration change
        viewModelScope.launch {
            val response = withContext(Dispatchers.IO) {
                // Stays -1 if the responses string is not valid JSON or if the insert returns -1.
                var responseId: Long = -1
                try {
                    val responseJson = JSONObject(responses)
                    // With org.json, putting a null jobId removes the key rather than storing an
                    // explicit null.
                    responseJson.put("job_id", jobId)
                    responseId = formsRepository.insertCompletedForm(
                        formId,
                        formName,
                        timestamp,
                        responseJson.toString(),
                        poiServerId ?: -1,
                        poiLocalId ?: -1)
                    // Linking needs a positive id, so a failed insert leaves the form in progress
                    // without a response id.
                    if (responseId > 0) {
                        // After storing the new form in the DB, its responseId has to be
                        // associated to the corresponding formInProgress
                        formsRepository.updateResponseIdOfFormInProgress(
                            formId,
                            jobLocalId,
                            responseId)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                return@withContext responseId
            }
            // Only the -1 sentinel raises the event, and a non-positive id other than -1 does
            // neither linking nor signalling.
            if (response == -1L) {
                // Setting value directly is allowed because viewModelScope resumes on the main
                // dispatcher after withContext returns.
                _showFormErrorToast.value = Event(true)
            }
        }
    }
}
