/*
 * Refreshes the user list in the background unless it was updated within the last three hours.
 * scheduleDownload checks the stored timestamp, replaces any pending tagged job and enqueues a new
 * one that needs a network connection. doWork then calls downloadAndStoreUsers, which fetches
 * users over the API and saves them only when the fetch succeeds.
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
import info.obvobex.driverapp.network.ApiUsersRepository

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class UsersDownloadWorker(val context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    override fun doWork(): Result {
        val dataDownloadResult = runBlocking {
            try {
                return@runBlocking downloadAndStoreUsers(applicationContext)
            } catch (e: IOException) {
                e.printStackTrace()
                // An IOException is printed and turned into false, so the work ends as failure and
                // is not retried.
                return@runBlocking false
            }
        }

        return if (dataDownloadResult) Result.success() else Result.failure()
    }

    companion object {
        private const val WORK_TAG = "download_users_work_tag"
        /**
         * 3 × 60 × 60 × 1000 = 10,800,000 milliseconds.
         */
        private const val THREE_HOURS = 3 * 60 * 60 * 1000L

        fun scheduleDownload(context: Context) {
            val application = context.applicationContext as App

            // Skip the download if the users were refreshed recently
            val lastUsersUpdateTimestamp = application.usersRepository.getLastUpdateTimestamp()
            // For example, a last update 2 hours ago gives 7,200,000 ms, below the limit, so
            // nothing is scheduled; at 4 hours the download is queued.
            if (System.currentTimeMillis() - lastUsersUpdateTimestamp < THREE_HOURS) return

            with(WorkManager.getInstance(context)) {
                cancelAllWorkByTag(WORK_TAG)
                val downloadRequest =
                    OneTimeWorkRequest.Builder(UsersDownloadWorker::class.java)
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

        suspend fun downloadAndStoreUsers(context: Context): Boolean {
            return withContext(Dispatchers.IO) {
                val app = context.applicationContext as App

                val usersApi = ApiUsersRepository(app.api.service, app.api.httpClient)
                val getUsersResult = usersApi.fetchUsers()

                if (getUsersResult.success) {
                    // On failure the stored users are left as they were; the returned flag alone
                    // reports the outcome.
                    app.usersRepository.updateUsers(getUsersResult.data)
                }

                getUsersResult.success
            }
        }
    }
}
