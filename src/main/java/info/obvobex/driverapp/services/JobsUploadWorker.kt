package info.obvobex.driverapp.services

import android.content.Context

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.Worker
import androidx.work.WorkerParameters

import info.obvobex.apirepository.model.SendResult
import info.obvobex.driverapp.app.App
import info.obvobex.driverapp.data.AppDb
import info.obvobex.driverapp.data.HistoryEvent
import info.obvobex.driverapp.data.JobEntity
import info.obvobex.driverapp.data.toApiJob

import com.bugsnag.android.Bugsnag

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**

 * Upload jobs

 */

class JobsUploadWorker(private val context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        private const val KEY_JOB_ID = "key_job_id"
        private const val TAG = "jobs_upload_worker_tag"

        /**
         * Synchronized so that the cancel-then-enqueue steps of concurrent callers don't
         * interleave.
         */
        @Synchronized
        fun scheduleJobsUpload(context: Context, jobLocalId: Long) {
            val workManager = WorkManager.getInstance(context)

            /*
                Any upload still queued for this job is outdated, since the worker always
                uploads the latest version of the job. Report and cancel those before enqueuing a new one.
            */
            checkPendingWorkers(workManager, "${TAG}_$jobLocalId")

            // The tag carries the local job ID, so cancelling by tag touches only uploads of this
            // job.
            val uploadRequest = OneTimeWorkRequest.Builder(JobsUploadWorker::class.java)
                    .addTag("${TAG}_$jobLocalId")
                    .setInputData(Data.Builder().putLong(KEY_JOB_ID, jobLocalId).build()) // this is the ID of the job which must be uploaded. The worker will take the last version
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build()
            workManager.enqueue(uploadRequest)
        }

        /**
         * Check if there is any JobUploadWorker instance scheduled to run which hasn't run yet,
         * then cancel all workers with the given tag.
         */
        @Suppress("ReactiveStreamsUnusedPublisher")
        private fun checkPendingWorkers(workManager: WorkManager, tag: String) {
            // The lookup is issued before the cancellation below, and WorkManager runs them in that
            // order, so it sees only the earlier workers; its result is awaited in its own coroutine
            // on the IO dispatcher and only feeds the warning report.
            val workQuery = WorkQuery.Builder.fromTags(listOf(tag))
                    .addStates(listOf(WorkInfo.State.ENQUEUED)) // ENQUEUED means it hasn't run yet
                    .build()
            val pendingWorkInfos = workManager.getWorkInfos(workQuery)
            MainScope().launch {
                val workInfos = withContext(Dispatchers.IO) {
                    pendingWorkInfos.get()
                }
                if (workInfos.isNotEmpty()) {
                    Bugsnag.notify(WarningException("${workInfos.size} JobUploadWorker instance(s) pending to be cancelled. Tag = $tag. This might happen when the user edits a Job that isn't synced (maybe due to a lack of internet connection)."))
                }

            }

            // Remove previous workers (they're outdated)
            workManager.cancelAllWorkByTag(tag)
        }
    }

    private val db = AppDb.getInstance(context)
    private val jobsDao = db.jobsDao()
    private val eventsDao = db.historyEventDao()
    private val completedFormDao = db.completedFormDao()

    override fun doWork(): Result {
        val id = inputData.getLong(KEY_JOB_ID, -1)
        val jobToUpload = jobsDao.getByLocalIdWithPendingUpdate(id) // only upload a job that is marked as pending update
        // A null job leaves nothing to send, so the work ends as success rather than retrying.
        return if (jobToUpload != null) {
            val result = sendJob(jobToUpload)
            if (!result) {
                Result.retry()
            } else {
                Result.success()
            }
        } else {
            Result.success()
        }
    }

    /**
     * Sends an "Update" when the job already has a remote ID, otherwise a "Create".
     * Returns false when the upload should be retried.
     */
    private fun sendJob(job: JobEntity): Boolean {
        val app = context.applicationContext as App
        val apiJobs = app.apiJobsRepository

        // A remote ID of -1 or null means the server has not created this job yet.
        val updateResult = if (job.id != -1L && job.id != null) {
            apiJobs.updateJob(job.toApiJob())
        } else {
            apiJobs.createJob(job.toApiJob())
        }

        // Any other result type ends the work without retry and leaves pendingUpdate set, so a
        // later scheduled upload will send the job again.
        return when (updateResult.type) {

            SendResult.Type.SUCCESS -> {
                if (job.historyEventId != -1L) {
                    eventsDao.updateStatus(job.historyEventId, HistoryEvent.STATUS_OK)
                }
                // Storing the returned remote ID makes later uploads of this job an update rather
                // than a create; clearing pendingUpdate stops later runs from resending it.
                val uploadedJob = job.copy(id = updateResult.id, pendingUpdate = false)
                jobsDao.update(uploadedJob)

                // The forms attached to this job, read before the rewrite below clears their local job ID
                val updatedForms = completedFormDao.getByLocalJobId(job.localId)
                // Update the remote ID of all the (previously stored) forms linked to this job's local ID
                completedFormDao.updateJobIdOfFormsByLocalJobId(job.localId, uploadedJob.id)


                // Schedule the upload of the forms attached to this job
                // Forms are scheduled only after their job ID was rewritten above, so each form
                // upload reads the job's remote ID from the database.
                updatedForms.forEach {
                    FormsUploadWorker.scheduleFormUpload(it.dbId)
                }
                true
            }

            // Both failure types return false, which doWork turns into a retry; the history event
            // gets status 1, against 0 on success.
            SendResult.Type.FAIL_MANUAL, SendResult.Type.FAIL_BACKOFF -> {
                // Mark the history event as failed
                if (job.historyEventId != -1L) {
                    eventsDao.updateStatus(job.historyEventId, HistoryEvent.STATUS_ERROR)
                }
                false
            }

            // give up on this submission
            else -> true
        }
    }
}
