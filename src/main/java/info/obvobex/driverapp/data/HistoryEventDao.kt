/*
 * Reads and writes history events in Room and, for status changes, also updates the sync state of
 * POI and POI group rows. A status change first looks up the event id stored on the job, POI or
 * group row, then sets wasSuccessful on that event; with no linked event, only the POI or group
 * row changes. The POI and group variants run inside a transaction so both updates commit
 * together. all() is observed as LiveData.
 */
package info.obvobex.driverapp.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import info.obvobex.lib.pois.data.SyncStatus

@Dao
interface HistoryEventDao {
    /**
     * REPLACE makes an insert with an existing id delete the old row and write the new one; the
     * returned value is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(event: HistoryEvent): Long

    @Delete
    fun delete(event: HistoryEvent): Int

    @Query("DELETE FROM history_events WHERE id = :eventId")
    fun deleteById(eventId: Long)

    // Events from the last seven days, newest first
    @Query("SELECT * FROM history_events WHERE createdDate >= (strftime('%s','now') - 604800) * 1000 ORDER BY createdDate DESC")
    fun all(): LiveData<List<HistoryEvent>>

    /**
     * Returns the number of rows changed, so 0 means no event has that id.
     */
    @Query("UPDATE history_events SET wasSuccessful = :status WHERE id = :eventId")
    fun updateStatus(eventId: Long, status: Int): Int

    @Query("UPDATE history_events SET wasSuccessful = :historyEventStatus WHERE id = :historyEventId")
    fun updateHistoryEventStatus(historyEventId: Long, historyEventStatus: Int)

    /**
     * The lookup and the update run as two separate statements here; if the job row or its event
     * link is missing, nothing changes.
     */
    fun editHistoryEventStatusOfJobByLocalId(jobLocalId: Long, historyEventStatus: Int) {
        val historyEventId = getHistoryEventIdByJobLocalId(jobLocalId)
        if (historyEventId != null) {
            updateHistoryEventStatus(historyEventId, historyEventStatus)
        }
    }

    /**
     * The POI row is updated even when no history event is linked to it.
     */
    @Transaction
    fun editStatusOfPoi(poiLocalId: Long, historyEventStatus: Int, poiSyncStatus: SyncStatus, poiServerId: Long?) {
        val historyEventId = getHistoryEventIdByPoiLocalId(poiLocalId)
        if (historyEventId != null) {
            updateHistoryEventStatus(historyEventId, historyEventStatus)
        }
        updatePoiStatus(poiLocalId, poiSyncStatus, poiServerId)
    }

    @Transaction
    fun editStatusOfPoiGroup(poiGroupLocalId: Long, historyEventStatus: Int, poiGroupSyncStatus: SyncStatus, poiGroupServerId: Long?) {
        val historyEventId = getHistoryEventIdByPoiGroupLocalId(poiGroupLocalId)
        if (historyEventId != null) {
            updateHistoryEventStatus(historyEventId, historyEventStatus)
        }
        updatePoiGroupStatus(poiGroupLocalId, poiGroupSyncStatus, poiGroupServerId)
    }

    /**
     * Besides the status, the POI's id column is overwritten with serverId, which may be null.
     */
    @Query("UPDATE pois SET status = :status, id = :serverId WHERE localId = :localId")
    fun updatePoiStatus(localId: Long, status: SyncStatus, serverId: Long?): Int

    @Query("UPDATE poi_groups SET status = :status, server_id = :serverId WHERE local_id = :localId")
    fun updatePoiGroupStatus(localId: Long, status: SyncStatus, serverId: Long?): Int

    /**
     * The link to an event is kept on the job, POI or group row (historyEventId, event_id), so
     * the id is read from there; null when no such row exists.
     */
    @Query("SELECT historyEventId FROM job WHERE localId = :localId LIMIT 1")
    fun getHistoryEventIdByJobLocalId(localId: Long): Long?

    @Query("SELECT event_id FROM pois WHERE localId = :localId LIMIT 1")
    fun getHistoryEventIdByPoiLocalId(localId: Long): Long?

    @Query("SELECT event_id FROM poi_groups WHERE local_id = :localId LIMIT 1")
    fun getHistoryEventIdByPoiGroupLocalId(localId: Long): Long?
}
