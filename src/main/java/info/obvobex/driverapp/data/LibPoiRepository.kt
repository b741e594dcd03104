/*
 * Backs the shared POI library's repository interface with the app's local DAOs. Reads come from
 * poiDao as entities and are turned into library Poi objects with toLibPoi. Inserts work in a
 * fixed order: first a pending history event is logged, then the POI is stored carrying that
 * event's id, and only then is a background upload scheduled. The event and the POI row stand or
 * fall together, so a failed POI insert removes the event again.
 */
package info.obvobex.driverapp.data

import android.content.Context

import com.google.android.gms.maps.model.LatLng

import info.obvobex.driverapp.services.PoisUploadWorker
import info.obvobex.lib.pois.data.PoiEntity
import info.obvobex.lib.pois.data.PoiRepository
import info.obvobex.lib.pois.data.SyncStatus
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiImage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LibPoiRepository(
    private val context: Context,
    private val poiDao: PoiDao,
    private val poiImageDao: PoiImageDao,
    private val historyEventDao: HistoryEventDao,
) : PoiRepository {

    override suspend fun areParamsValidForNewPoi(
        latLng: LatLng?, name: String
    ): Boolean {
        return withContext(Dispatchers.IO) {
            // The new POI is accepted only when no POI within about 100 m of the point (its stored
            // bounds, padded by 100 m, contain it) has the same name, ignoring case. With no point
            // or no nearby POIs it is always accepted.
            if (latLng == null) return@withContext true
            val nearbyPois = poiDao.getPoisWhichBoundsContainLocation(latLng.latitude, latLng.longitude)

            var mayAddPoiBasedOnName = true
            if (nearbyPois.isNotEmpty()) mayAddPoiBasedOnName = nearbyPois.all {
                it.name.equals(name, ignoreCase = true).not()
            }

            mayAddPoiBasedOnName
        }
    }

    /**
     * A server id wins over a local id, and null and -1 both mean unset. With serverId 7 and
     * localId 3 the lookup uses only 7, and returns null if no row has server id 7.
     */
    override suspend fun getPoiByIds(localId: Long?, serverId: Long?): Poi? {
        return if (serverId != null && serverId != -1L) poiDao.getPoiByServerId(serverId)
            ?.toLibPoi()
        else if (localId != null && localId != -1L) poiDao.getPoiByLocalId(localId)
            ?.toLibPoi()
        else null
    }

    override suspend fun getPoiGroupLocalId(serverGroupId: Long?): Long? {
        return poiDao.getPoiGroupLocalId(serverGroupId)
    }

    override suspend fun getPoisByHint(hint: String): List<Poi> {
        // The hint is wrapped in % on both sides, so "park" is passed as "%park%".
        return poiDao.getPoisByHint("%$hint%").map { it.toLibPoi() }
    }

    override suspend fun getPoisContainingLocationByIdsOrGroupIds(
        latitude: Double,
        longitude: Double,
        poiIds: ArrayList<Long>,
        poiGroupIds: ArrayList<Long>
    ): List<Poi> {
        return poiDao.getPoisContainingLocationByIdsOrGroupIds(
            latitude,
            longitude,
            poiIds,
            poiGroupIds
        ).map { it.toLibPoi() }
    }

    override suspend fun getPoisFromServerIds(poiIds: ArrayList<Long>): List<Poi> {
        return poiDao.getPoisFromServerIds(poiIds).map { it.toLibPoi() }
    }

    override suspend fun getPoisWhichBoundsContainLocation(
        latitude: Double, longitude: Double
    ): List<Poi> {
        return poiDao.getPoisWhichBoundsContainLocation(latitude, longitude).map { it.toLibPoi() }
    }

    override suspend fun insertPoi(poi: Poi): Long {
        // A POI with no server id (null or -1) is logged as a create and any other as an edit.
        // Either way the event starts pending, and its id is stored on the entity, which is saved
        // with PENDING sync status.
        val eventId = historyEventDao.insert(
            HistoryEvent(
                timestamp = System.currentTimeMillis(),
                type = if (poi.serverId == null || poi.serverId == -1L) {
                    HistoryEvent.TYPE_CREATE_POI
                } else {
                    HistoryEvent.TYPE_EDIT_POI
                },
                title = poi.name,
                HistoryEvent.STATUS_PENDING
            )
        )
        val id = poiDao.insert(poi.toPoiEntity(SyncStatus.PENDING, eventId))
        // A -1 id from the DAO counts as a failed insert. The upload is scheduled only for a real
        // id; otherwise the pending event is deleted so no event points at a missing POI, and the
        // caller still gets -1.
        if (id != -1L) {
            PoisUploadWorker.schedulePoiUpload(context, id)
        } else {
            historyEventDao.deleteById(eventId)
        }
        return id
    }

    override suspend fun insertPoiImageIfNotExist(images: List<PoiImage>) {
        // Keeps images not yet stored (localId 0) plus stored images flagged as removed, so a
        // removal is written again as PENDING for upload.
        val filteredImages = images.filter {
            it.localId == 0L || (it.localId != 0L && it.isRemoved)
        }.map {
            it.toPoiImageEntity(SyncStatus.PENDING)
        }

        // A failing insert is only printed, so callers cannot tell whether any image was saved.
        try {
            poiImageDao.insertAll(filteredImages)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Not part of PoiRepository.
     */
    fun deletePois() = poiDao.deleteAllPois()

}
