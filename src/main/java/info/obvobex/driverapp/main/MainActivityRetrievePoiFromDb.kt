package info.obvobex.driverapp.main

import info.obvobex.driverapp.data.AppDb
import info.obvobex.driverapp.data.toLibPoi
import info.obvobex.lib.pois.models.Poi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The lookup runs on the IO dispatcher. The block runs back on the caller's context and gets null
 * when no row matches serverId.
 */
internal suspend fun MainActivity.retrievePoiFromDb(serverId: Long, block: (poi: Poi?) -> Unit) {
    val poiEntity = withContext(Dispatchers.IO) {
        AppDb.getInstance(this@retrievePoiFromDb).poiDao().getPoiByServerId(serverId)
    }
    block(poiEntity?.toLibPoi())
}
