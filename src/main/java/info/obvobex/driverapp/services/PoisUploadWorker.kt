/*
 * Uploads one locally stored POI in the background and records the result on its history events,
 * in the same way as the POI group worker. schedulePoiUpload tags the request with the POI's local
 * id, reports and cancels older unfinished requests under that tag, and enqueues a new request
 * that needs a network connection. doWork loads the POI, and sendPoi creates or updates it
 * depending on its server id. The event is then marked OK/SYNCED with the returned id, or ERROR
 * with the previous one, and any failed send is retried.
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
import info.obvobex.driverapp.data.HistoryEvent
import info.obvobex.driverapp.data.HistoryEventDao
import info.obvobex.driverapp.data.PoiDao
import info.obvobex.driverapp.network.CreatePoiResponse
import info.obvobex.lib.pois.data.PoiEntity
import info.obvobex.lib.pois.data.SyncStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import info.obvobex.lib.pois.network.ApiPoi

class PoisUploadWorker(val context: Context, params: WorkerParameters) : Worker(
    context, params
) {
    /**
     * The DAOs are fetched once per worker instance and used from the background thread that
     * WorkManager gives doWork.
     */
    private val db = AppDb.getInstance(context)
    private val poiDao: PoiDao = db.poiDao()
    private val eventsDao: HistoryEventDao = db.historyEventDao()

    override fun doWork(): Result {
        // A missing key gives -1. If no POI matches, the work ends as success and is not retried.
        val poiLocalId = inputData.getLong(KEY_POI_ID, -1)
        val poi = poiDao.getPoiByLocalId(poiLocalId)

        return if (poi != null) {
            if (sendPoi(poi)) {
                Result.success()
            } else {
                Result.retry()
            }
        } else {
            Result.success()
        }
    }

    private fun sendPoi(poi: PoiEntity): Boolean {
        val appApiRepository =
            (context.applicationContext as App).appApiPoiRepository

        // A null or -1 server id selects create, and anything else selects update. For example,
        // serverId 15 leads to updatePoi with id 15 in the payload.
        val response: CreatePoiResponse? =
            if (poi.serverId == null || poi.serverId == -1L) appApiRepository.createPoi(poi.toApiPoi())
            else {
                appApiRepository.updatePoi(poi.toApiPoi())
            }

        // Success needs both the flag and a non-null id, and that returned id, not poi.serverId,
        // is the one given to the event update.
        if (response?.success == true && response.id != null) {
            setEventToSuccess(poi.localId, response.id)
            return true
        }

        // Unlike the group worker, every failure, whether a null response or an unsuccessful one,
        // returns false, so WorkManager retries. Meanwhile the event is marked ERROR with the old
        // server id.
        setEventToFailure(poi.localId, poi.serverId)
        return false
    }

    private fun setEventToFailure(poiLocalId: Long, poiServerId: Long?) {
        eventsDao.editStatusOfPoi(poiLocalId, HistoryEvent.STATUS_ERROR, SyncStatus.ERROR, poiServerId)
    }

    /**
     * The server id is non-null here, because this is only called after response.id has been
     * checked.
     */
    private fun setEventToSuccess(poiLocalId: Long, poiServerId: Long) {
        eventsDao.editStatusOfPoi(poiLocalId, HistoryEvent.STATUS_OK, SyncStatus.SYNCED, poiServerId)
    }

    companion object {
        private const val TAG = "pois_upload_worker_tag"
        private const val KEY_POI_ID = "key_poi_local_id"

        /**
         * Serialises calls, so concurrent schedules do not interleave their cancel and enqueue
         * steps.
         */
        @Synchronized
        fun schedulePoiUpload(context: Context, poiLocalId: Long) {
            val workManager = WorkManager.getInstance(context)
            // For example, local id 3 gives pois_upload_worker_tag_3, and both the cancel and the
            // new request use this per-POI tag.
            val transactionWorkerTag = "${TAG}_$poiLocalId"

            checkPendingWorkers(workManager, transactionWorkerTag)

            // The request is enqueued after the cancel is issued, so the cancel applies to the
            // earlier requests only.
            workManager.enqueue(
                OneTimeWorkRequest.Builder(PoisUploadWorker::class.java)
                    .addTag(transactionWorkerTag)
                    .setInputData(
                        Data.Builder()
                            .putLong(KEY_POI_ID, poiLocalId)
                            .build()
                    )
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    ).build()
            )
        }

        /**
         * The query is issued before the cancel call below, and WorkManager runs them in that order,
         * so it counts only the older requests not yet finished. Its result is awaited and reported
         * asynchronously on the main scope; the cancel does not wait for the count.
         */
        private fun checkPendingWorkers(workManager: WorkManager, transactionWorkerTag: String) {
            val workInfos = workManager.getWorkInfosByTag(transactionWorkerTag)
            val coroutineScope: CoroutineScope = MainScope()
            coroutineScope.launch {
                // get() blocks until the query completes, so it is moved to IO instead of running
                // on MainScope's main dispatcher.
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

// A missing server id or group id is sent as -1
fun PoiEntity.toApiPoi() = ApiPoi(
    id = serverId ?: -1,
    name = name,
    longitude = longitude,
    latitude = latitude,
    radius = radius,
    isRound = if (isRound) 1 else 0,
    contact = contact,
    corners = corners,
    area = area,
    groupId = serverGroupId ?: -1,
    remoteId = remoteId,
    useAsAddress = useAsAddress,
)
