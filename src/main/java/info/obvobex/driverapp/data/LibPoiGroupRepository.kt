/*
 * Adapts the app's Room DAOs to the POI library's PoiGroupRepository, converting entities with
 * toLibPoiGroup. Each save first writes a pending history event. It then stores the group as
 * PENDING, tagged with that event's id, and schedules an upload worker for the stored row.
 */
package info.obvobex.driverapp.data

import android.content.Context
import info.obvobex.driverapp.R
import info.obvobex.driverapp.services.PoiGroupsUploadWorker
import info.obvobex.lib.pois.data.PoiGroupDao
import info.obvobex.lib.pois.data.PoiGroupRepository
import info.obvobex.lib.pois.data.SyncStatus
import info.obvobex.lib.pois.models.PoiGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class LibPoiGroupRepository(
    private val context: Context,
    private val poiGroupDao: PoiGroupDao,
    private val historyEventDao: HistoryEventDao,
) : PoiGroupRepository {

    override suspend fun getPoiGroup(localId: Long?, serverId: Long?): PoiGroup? = withContext(Dispatchers.IO) {
        // The server id is used when positive; otherwise a positive local id is used, and anything
        // else yields null. Example: localId 5 with serverId -1 looks up local row 5.
        if (serverId != null && serverId > 0L) {
            poiGroupDao.getPoiGroupByServerId(serverId)?.toLibPoiGroup()
        } else if (localId != null && localId > 0L) {
            poiGroupDao.getPoiGroupByLocalId(localId)?.toLibPoiGroup()
        } else {
            null
        }
    }

    /**
     * This, getPoiGroup and insertOrUpdatePoiGroup switch to Dispatchers.IO (screens call them on
     * the main thread, where Room refuses queries). The other methods run on the caller's
     * dispatcher.
     */
    override suspend fun getPoiGroups(): List<PoiGroup> = withContext(Dispatchers.IO) {
        poiGroupDao.getPoiGroups().map { it.toLibPoiGroup() }
    }

    override suspend fun getPoiGroupsFromServerIds(serverIds: List<Long>): List<PoiGroup> {
        return poiGroupDao.getPoiGroupsFromServerIds(serverIds).map { it.toLibPoiGroup() }
    }

    override suspend fun insertOrUpdatePoiGroup(poiGroup: PoiGroup): Long = withContext(Dispatchers.IO) {
        val historyEvent =
            if (poiGroup.serverId == null || poiGroup.serverId == -1L) {
                HistoryEvent(
                    System.currentTimeMillis(),
                    HistoryEvent.TYPE_CREATE_POI_GROUP,
                    context.getString(R.string.create_poi_group_colon) + " " + poiGroup.name,
                    HistoryEvent.STATUS_PENDING,
                )
            } else {
                HistoryEvent(
                    System.currentTimeMillis(),
                    HistoryEvent.TYPE_EDIT_POI_GROUP,
                    context.getString(R.string.edit_poi_group_colon) + " " + poiGroup.name,
                    HistoryEvent.STATUS_PENDING,
                )
            }
        // Inserted first because the group entity stores the event's generated id.
        val eventId = historyEventDao.insert(historyEvent)
        val poiGroupId = poiGroupDao.insert(poiGroup.toPoiGroupEntity(SyncStatus.PENDING, eventId))
        // Scheduled after the insert so the worker receives the stored row id.
        PoiGroupsUploadWorker.schedulePoiGroupUpload(context, poiGroupId)
        poiGroupId
    }

    override fun poiGroupsFlow(): Flow<List<PoiGroup>> {
        // Re-emits the converted list each time the DAO flow emits.
        return poiGroupDao.getPoiGroupsAsFlow().map { it.map { entity -> entity.toLibPoiGroup() } }
    }

    /**
     * Blocking call that Room rejects on the main thread.
     */
    fun deletePoiGroups() {
        poiGroupDao.deleteAllPoiGroups()
    }
}
