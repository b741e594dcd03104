/*
 * Refreshes the states data in the background. scheduleDownload replaces any pending download with
 * a new one-time job that waits for a network connection, and doWork asks DataRepository to load
 * the states.
 */
package info.obvobex.driverapp.services

import android.content.Context

import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import info.obvobex.driverapp.data.DataRepository

import kotlinx.coroutines.runBlocking

class StatesDownloadWorker(val context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    override fun doWork(): Result {
        val dataRepository = DataRepository.fromContext(context)
        // doWork is synchronous, so runBlocking waits for the suspend loader and hands back its
        // Boolean; false ends the work as failure with no retry.
        val dataDownloadResult = runBlocking { dataRepository.loadStates() }

        return if (dataDownloadResult) Result.success() else Result.failure()
    }

    companion object {
        private const val WORK_TAG = "download_states_work_tag"

        fun scheduleDownload(context: Context) {
            with(WorkManager.getInstance(context)) {
                // Cancelling by tag first leaves at most one queued download, so repeated calls do
                // not stack up jobs.
                cancelAllWorkByTag(WORK_TAG)
                val downloadRequest =
                    OneTimeWorkRequest.Builder(StatesDownloadWorker::class.java)
                        .setConstraints(
                            Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build()
                        )
                        .addTag(WORK_TAG)
                        .build()
                enqueue(downloadRequest)
            }
        }
    }
}
