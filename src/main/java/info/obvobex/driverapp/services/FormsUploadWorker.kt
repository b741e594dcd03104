/*
 * Uploads one stored completed form in the background once a network connection is available, then
 * clears its local records. scheduleFormUpload enqueues a one-time job that carries the form's
 * database ID. doWork loads that form and sends it through the app's API. On success it marks the
 * form's history event OK, stores picture-response rows for any returned picture locators,
 * schedules their upload, and deletes the form along with its pending entry for the job.
 */
package info.obvobex.driverapp.services

import android.content.Context

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.gson.Gson

import info.obvobex.driverapp.app.App
import info.obvobex.driverapp.data.AppDb
import info.obvobex.driverapp.data.CompletedForm
import info.obvobex.driverapp.data.HistoryEvent
import info.obvobex.formslib.models.FormResponse
import info.obvobex.formslib.models.PictureResponse
import info.obvobex.formslib.utils.FormUtils

/**

 * Upload forms

 */

class FormsUploadWorker(private val context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        const val DATA_FORM_ID = "data_form_id"
        fun scheduleFormUpload(formId: Long) {
            val uploadRequest = OneTimeWorkRequest.Builder(FormsUploadWorker::class.java)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setInputData(Data.Builder().putLong(DATA_FORM_ID, formId).build())
                    .build()

            // One chain per stored form: a second request waits for the first, then finds the form
            // sent and deleted, so the form is not sent twice.
            WorkManager.getInstance().apply {
                // The unique name is built from the form ID, so form 7 gets "data_form_id_7".
                enqueueUniqueWork("${DATA_FORM_ID}_$formId", ExistingWorkPolicy.APPEND_OR_REPLACE, uploadRequest)
            }
        }
    }

    /**
     * Missing input data yields -1 as the form ID; a form no longer stored fails, as nothing is
     * left to send.
     */
    override fun doWork(): Result {
        val app = context.applicationContext as App
        val formsDao = AppDb.getInstance(context).completedFormDao()
        val pendingFormDao = AppDb.getInstance(context).pendingFormDao()
        val historyEventDao = AppDb.getInstance(context).historyEventDao()

        val formId = inputData.getLong(DATA_FORM_ID, -1L)
        val form = formsDao.getByDatabaseId(formId) ?: return Result.failure()

        val uploadResponse = app.api.sendForm(form)
        return if (uploadResponse.success) {
            form.historyEventId?.let {
                historyEventDao.updateStatus(it, HistoryEvent.STATUS_OK)
            }
            // Picture rows are created only when the server returns at least one locator; their
            // new row IDs go to the picture upload worker.
            if (uploadResponse.pictureResponseLocators != null && !uploadResponse.pictureResponseLocators!!.isEmpty()) {
                val composedPictureResponses = storePictureResponses(form, uploadResponse.pictureResponseLocators!!)
                FormsPicturesUploadWorker.schedulePicturesUpload(composedPictureResponses)
            }
            // The form is deleted only after a successful send, so a retried run sends the whole
            // form again.
            formsDao.delete(form)
            if (form.localJobId != null) {
                // A form linked to a local job also has its pending entry for that job removed.
                pendingFormDao.deleteCompletedForJob(form.localJobId!!, form.id)
            }
            Result.success()
        } else {
            // The form stays stored, so WorkManager's retry reloads and resends it.
            Result.retry()
        }
    }

    private fun storePictureResponses(form: CompletedForm, pictureResponses: List<PictureResponse>): List<Long> {
        // Locators are grouped by question, so two with question_id 5 and one with 9 give keys 5
        // (two entries) and 9 (one entry).
        val photoInfoPerQuestion = pictureResponses.groupBy(PictureResponse::question_id)
        val formResponse = Gson().fromJson(form.getJsonResponses(), FormResponse::class.java)
        val composedPictureResponses = FormUtils.mapPhotoInfoToPictureResponse(formResponse.responseStack, photoInfoPerQuestion)
        // The inserted row IDs are returned in the order of the mapped responses.
        return AppDb.getInstance(context).composedPictureResponseDao().insert(composedPictureResponses)
    }
}
