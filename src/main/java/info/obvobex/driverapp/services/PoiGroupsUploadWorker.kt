/*
 * Uploads one locally stored POI group to the server in the background and records the outcome on
 * its history events. schedulePoiGroupUpload tags each request with the group's local id, reports
 * and cancels any older unfinished request under that tag, then enqueues a new request that waits
 * for a network connection. When WorkManager runs it, doWork loads the group by that id and
 * sendPoiGroup creates or updates it through the App's repository. The event status is then set to
 * OK/SYNCED with the returned server id, or to ERROR with the old one.
 */
package info.obvobex.driverapp.services

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.bugsnag.android.Bugsnag
import info.obvobex.driverapp.app.App
import info.obvobex.driverapp.data.AppDb
import info.obvobex.driverapp.data.CompletedFormDao
import info.obvobex.driverapp.data.HistoryEvent
import info.obvobex.driverapp.data.HistoryEventDao
import info.obvobex.driverapp.network.CreatePoiGroupResponse
import info.obvobex.lib.pois.data.PoiGroupDao
import info.obvobex.lib.pois.data.PoiGroupEntity
import info.obvobex.lib.pois.data.SyncStatus
import info.obvobex.lib.pois.network.ApiPoiGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PoiGroupsUploadWorker(
    val context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    /**
     * doWork runs synchronously on a background thread supplied by WorkManager, so these DAOs and
     * the repository are called directly, without coroutines.
     */
    private val db = AppDb.getInstance(context)
    private val poiGroupDao: PoiGroupDao = db.poiGroupDao()
    private val eventsDao: HistoryEventDao = db.historyEventDao()
    private val completedFormDao: CompletedFormDao = db.completedFormDao()

    override fun doWork(): Result {
        // A missing key gives -1, which is looked up like any other id.
        val poiGroupLocalId = inputData.getLong(KEY_POI_GROUP_ID, -1)
        val poiGroup = poiGroupDao.getPoiGroupByLocalId(poiGroupLocalId)

        // Only a failed send is retried. A group that no longer exists ends the work as success,
        // because there is nothing to upload.
        return if (poiGroup != null) {
            if (sendPoiGroup(poiGroup)) {
                Result.success()
            } else {
                Result.retry()
            }
        } else {
            Result.success()
        }
    }

    private fun sendPoiGroup(poiGroup: PoiGroupEntity): Boolean {
        // The cast requires the application object to be App, or it throws ClassCastException.
        val appApiRepository =
            (context.applicationContext as App).appApiPoiRepository

        // A server id of null or -1 means the group was never created remotely. For example,
        // serverId -1 leads to createPoiGroup and serverId 42 leads to updatePoiGroup; both send
        // the same converted group.
        val response: CreatePoiGroupResponse? =
            if (poiGroup.serverId == null || poiGroup.serverId == -1L)
                appApiRepository.createPoiGroup(poiGroup.toApiPoiGroup())
            else {
                appApiRepository.updatePoiGroup(poiGroup.toApiPoiGroup())
            }

        // Success needs both the flag and an id, and the returned id, not the local one, is passed
        // to the event update.
        if (response?.success == true && response.id != null) {
            setEventToSuccess(poiGroup.localId, response.id)
            return true
        }

        // The existing server id, possibly null, goes with the error status. Only a null response
        // makes the work retry; a response without success or id ends it as success, recorded as
        // ERROR.
        setEventToFailure(poiGroup.localId, poiGroup.serverId)
        return response != null
    }

    private fun setEventToFailure(poiGroupLocalId: Long, poiGroupServerId: Long?) {
        eventsDao.editStatusOfPoiGroup(poiGroupLocalId, HistoryEvent.STATUS_ERROR, SyncStatus.ERROR, poiGroupServerId)
    }

    private fun setEventToSuccess(poiGroupLocalId: Long, poiGroupServerId: Long?) {
        eventsDao.editStatusOfPoiGroup(
            poiGroupLocalId,
            HistoryEvent.STATUS_OK,
            SyncStatus.SYNCED,
            poiGroupServerId
        )
    }

    companion object {
        private const val TAG = "poi_groups_upload_worker_tag"
        private const val KEY_POI_GROUP_ID = "key_poi_group_local_id"

        /**
         * Serialises calls, so two schedules cannot interleave their cancel and enqueue steps.
         */
        @Synchronized
        fun schedulePoiGroupUpload(context: Context, poiGroupLocalId: Long) {
            val workManager = WorkManager.getInstance(context)
            // For example, local id 7 gives poi_groups_upload_worker_tag_7, so cancelling by tag
            // touches only requests for that group.
            val transactionWorkerTag = "${TAG}_$poiGroupLocalId"

            checkPendingWorkers(workManager, transactionWorkerTag)

            val request = OneTimeWorkRequest.Builder(PoiGroupsUploadWorker::class.java)
                .addTag(transactionWorkerTag)
                .setInputData(
                    Data.Builder()
                        .putLong(KEY_POI_GROUP_ID, poiGroupLocalId)
                        .build()
                )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                ).build()

            // The cancel is issued before this enqueue, so it targets the older requests and not
            // this one.
            workManager.enqueue(request)
        }

        /**
         * The lookup is issued before the cancel call below, and WorkManager runs them in that
         * order, so it sees only the older work under the tag; the coroutine reports those not yet
         * finished. The cancel call does not wait for that report.
         */
        private fun checkPendingWorkers(workManager: WorkManager, transactionWorkerTag: String) {
            val workInfos = workManager.getWorkInfosByTag(transactionWorkerTag)
            val coroutineScope: CoroutineScope = MainScope()
            coroutineScope.launch {
                // get() blocks until the query completes, so it runs on IO rather than on
                // MainScope's main dispatcher.
                val pendingWorkers: List<WorkInfo> = withContext(Dispatchers.IO) {
                    workInfos.get().filter { !it.state.isFinished }
                }
                if (pendingWorkers.isNotEmpty()) {
                    val errorMessage =
                        "${pendingWorkers.size} JobUploadWorker instance(s) pending to be cancelled. Tag = $transactionWorkerTag"
                    Bugsnag.notify(CriticalErrorException(errorMessage))
                }
            }
            workManager.cancelAllWorkByTag(transactionWorkerTag)

        }
    }
}

/**
 * A null server id becomes -1, the same value sendPoiGroup treats as a group not yet created on
 * the server.
 */
private fun PoiGroupEntity.toApiPoiGroup(): ApiPoiGroup {
    return ApiPoiGroup(
        this.serverId ?: -1,
        this.name,
        this.color,
        0
    )
}
