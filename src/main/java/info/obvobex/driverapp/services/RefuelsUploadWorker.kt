/*
 * Uploads one stored refuel in the background. scheduleRefuelUpload enqueues a one-time job
 * carrying the refuel id and waiting for a network connection. doWork later loads that refuel from
 * the local database, sends it through RefuelsApi and, on success, marks its history event as
 * uploaded.
 */
package info.obvobex.driverapp.services

import android.content.Context

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import info.obvobex.driverapp.app.App
import info.obvobex.driverapp.data.AppDb
import info.obvobex.driverapp.data.HistoryEvent
import info.obvobex.lib.refuels.api.RefuelsApi

class RefuelsUploadWorker(val context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    override fun doWork(): Result {
        val application = context.applicationContext as App
        val refuelsDao = AppDb.getInstance(context).refuelsDao()
        val eventDao = AppDb.getInstance(context).historyEventDao()
        val refuelId = inputData.getLong(DATA_REFUEL_ID, -1)
        // A missing id falls back to -1 and is looked up like any other id; if no refuel is found,
        // the work fails for good instead of retrying.
        val refuel = refuelsDao.getById(refuelId) ?: return Result.failure()
        val refuelsApi = RefuelsApi(application.httpClient, application.sessionData)
        val uploadResponse = refuelsApi.storeFuelForm(refuel)
        return if (uploadResponse.success) {
            // Mark the related history event as uploaded
            eventDao.updateStatus(refuel.eventId, HistoryEvent.STATUS_OK)
            Result.success()
        } else Result.retry()
    }

    companion object {
        const val DATA_REFUEL_ID = "data_refuel_id"

        fun scheduleRefuelUpload(refuelId: Long) {
            val uploadRequest =
                OneTimeWorkRequest.Builder(RefuelsUploadWorker::class.java)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .setInputData(Data.Builder().putLong(DATA_REFUEL_ID, refuelId).build())
                    .build()
            WorkManager.getInstance().enqueue(uploadRequest)
        }
    }
}
