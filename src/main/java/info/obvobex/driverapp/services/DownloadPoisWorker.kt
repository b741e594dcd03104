/*
 * Syncs POI groups first and then POIs, both incrementally from the app's stored POI change date,
 * or fully when the local POI table is empty. A failure while fetching groups is only logged; the
 * POI download alone decides between success and retry. POIs arrive in pages of 1000. Active ones
 * are inserted and deactivated ones deleted. The downloaded flag and the change date are written
 * only after every page succeeds.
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
import java.io.IOException

/**
 * Worker used to download POIs from server and save them to local storage
 */
class DownloadPoisWorker(val context: Context, params: WorkerParameters): Worker(context, params) {
    override fun doWork(): Result {
        // Seconds, captured before any request, so that edits made during the sync are picked up
        // by the next run.
        val checkedAtTime = System.currentTimeMillis().div(1000)
        downloadPoiGroups()
        return if(downloadPois(checkedAtTime)) {
            Result.success()
        } else {
            Result.retry()
        }
    }

    /**
     * Downloads or synchronizes local groups from server
     */
    private fun downloadPoiGroups() {
        val poiDao = AppDb.getInstance(context).poiDao()
        val app = context.applicationContext as App
        val poiGroupDao = AppDb.getInstance(context).poiGroupDao()

        // The POI count, not the group count, chooses between a full and an incremental group
        // download.
        val lastChangedAt = if(poiDao.count() == 0) 0 else app.poisChangedDate

        try {
            val apiPoiGroups = app.api.getPoiGroups(lastChangedAt)
            // A deactivated value of 0 means active; any other value sends the group to removal.
            val (activeGroups, deactivatedGroups) = apiPoiGroups.partition { it.deactivated == 0 }
            poiGroupDao.insertActiveAndDeleteInactive(activeGroups.map { it.toPoiGroupEntity() }, deactivatedGroups.map { it.toPoiGroupEntity() })
        } catch(e: IOException){
            e.printStackTrace()
        }
    }

    /**
     * Downloads or synchronizes local database with POI features from server
     */
    private fun downloadPois(checkedAtTime: Long): Boolean {
        val poiDao = AppDb.getInstance(context).poiDao()
        val app = context.applicationContext as App

        val lastChangedAt = if(poiDao.count() == 0) 0 else app.poisChangedDate

        try {
            var i = 0
            do {
                // Page size 1000, with page indexes starting at 0.
                val apiPois = app.api.downloadPois(1000, i++, lastChangedAt)
                if (apiPois.isNotEmpty()) {
                    // POIs which have 'deactivated' > 0 value should be deleted from local database
                    val (activePois, deactivatedPois) = apiPois.partition { p -> p.deactivated == 0 }
                    poiDao.insertActiveAndDeleteInactivePois(activePois.map { it.toPoiEntity() }, deactivatedPois.map { it.toPoiEntity() })
                } else {
                    break
                }
            } while(apiPois.size >= 1000)
        } catch(e: IOException){
            e.printStackTrace()
            // Pages saved before the failure stay saved. The date is not advanced, so the next run
            // asks again from the previous date.
            return false
        }

        /*
            POIs last changed date is used for the next synchronization with server
         */
        app.setPoisDownloaded(true)
        app.poisChangedDate = checkedAtTime
        return true
    }

    companion object{
        const val WORK_TAG = "download_pois_work_tag"

        fun schedulePoisDownload() {
            val workManager = WorkManager.getInstance()
            // Cancelling by tag leaves at most one queued download from this method.
            workManager.cancelAllWorkByTag(WORK_TAG)
            val work = OneTimeWorkRequest.Builder(DownloadPoisWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .addTag(WORK_TAG)
                .build()
            workManager.enqueue(work)
        }
    }
}
