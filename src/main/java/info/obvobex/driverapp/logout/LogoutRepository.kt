/*
 * Ends a session in a fixed order: cancels the form and POI download work by tag, removes session
 * data, unregisters the push id with the server, then deletes cached data, POIs and groups, and
 * the form and state tables. logout suspends and does network and database work, so callers run it
 * on an IO dispatcher.
 */
package info.obvobex.driverapp.logout

import androidx.work.WorkManager
import com.onesignal.OneSignal
import info.obvobex.driverapp.app.App
import info.obvobex.driverapp.data.AppDb
import info.obvobex.driverapp.data.DataRepository
import info.obvobex.driverapp.data.PoiRepository
import info.obvobex.driverapp.services.DownloadFormsWorker
import info.obvobex.driverapp.services.DownloadPoisWorker

class LogoutRepository(val app: App) {

    suspend fun logout() {
        cancelWork(DownloadFormsWorker.WORK_TAG)
        cancelWork(DownloadPoisWorker.WORK_TAG)

            app.removeSessionData()

            // With no device state or no user id yet, both the server unregister and the stored id
            // reset are skipped.
            val playerId = OneSignal.getDeviceState()?.userId
            if (playerId != null) {
                app.api.unregisterOneSignalId(playerId)
                app.oneSignalPlayerId = null
            }

            DataRepository.fromContext(app).deleteData()
            PoiRepository(app).deletePoisAndPoiGroups()

            AppDb.getInstance(app).formDao().clear()
            AppDb.getInstance(app).statesDao().clear()
    }

    private fun cancelWork(workTag: String) {
        WorkManager.getInstance().cancelAllWorkByTag(workTag)
    }
}
