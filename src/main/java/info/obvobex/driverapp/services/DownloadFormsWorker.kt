/*
 * Background worker that syncs form definitions with the server. doWork asks for the forms changed
 * since the stored date, or for all forms when the app requires a full download. On an incremental
 * reply it deletes local forms the server no longer lists. If any listed id is missing both
 * locally and from the reply, it restarts with date 0. Received forms are inserted and the stored
 * date advances. The companion cancels queued runs before enqueueing a network-constrained one.
 */
package info.obvobex.driverapp.services

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import info.obvobex.driverapp.app.App
import info.obvobex.driverapp.data.AppDb
import info.obvobex.formslib.data.Form
import info.obvobex.formslib.models.FormSummary
import java.io.IOException

class DownloadFormsWorker(val context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val app = context.applicationContext as App
        // The time is in seconds and is taken before the request, so changes made during the
        // download are fetched again next time.
        val currentTime = System.currentTimeMillis().div(1000)
        var changedDate = if(app.isFullFormsDownloadRequired()) 0 else app.formsChangedDate

        var tries = 0
        // tries++ <= 1 allows two passes (tries 0 and 1), spent either on a full-download restart
        // or on retrying after an IOException.
        while (tries++ <= 1) {
            try {
                val response = app.api.getForms(changedDate)
                if (response.success) {
                    // Pruning and the missing-id check run only for incremental requests, so a
                    // restart with date 0 cannot restart again.
                    if(changedDate > 0) {
                        AppDb.getInstance(context).formDao().deleteNotInIds(response.availableFormIds)
                        // Example: the server lists ids 1, 2 and 3, the database holds 1 and 2,
                        // and the reply lacks form 3, so everything is requested again.
                        if(shouldRequestAllForms(findMissingIds(response.availableFormIds), response.forms)) {
                            changedDate = 0
                            continue
                        }
                    }

                    // insert or update forms
                    if(response.forms.isNotEmpty()) {
                        val dao = AppDb.getInstance(context).formDao()
                        dao.insert(response.forms.map{Form(it)})
                        // The stored date moves only when forms arrived.
                        app.formsChangedDate = currentTime
                    }
                    return Result.success()
                } else {
                    break
                }
            } catch (e: IOException) {
                e.printStackTrace()
                // retry once
            }
        }

        // Reached on an unsuccessful reply, after two failed passes, or when a restart used up the
        // last pass.
        return Result.retry()
    }

    // if some of available form ids are not stored in the list of downloaded forms
    // then download all forms
    private fun shouldRequestAllForms(missingIds: List<Long>, forms: List<FormSummary>): Boolean {
        for(id in missingIds) {
            if(forms.none { it.serverID == id}) {
                return true
            }
        }
        return false
    }

    private fun findMissingIds(newIds: List<Long>): List<Long> {
        val currentFormIds = AppDb.getInstance(context).formDao().idList()
        return newIds.filter { !currentFormIds.contains(it) }
    }

    companion object {
        const val WORK_TAG = "download_forms_work_tag"

        fun scheduleFormsDownload() {
            val workManager = WorkManager.getInstance()
            workManager.cancelAllWorkByTag(WORK_TAG)
            val work = OneTimeWorkRequest.Builder(DownloadFormsWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .addTag(WORK_TAG)
                .build()
            workManager.enqueue(work)
        }
    }
}
