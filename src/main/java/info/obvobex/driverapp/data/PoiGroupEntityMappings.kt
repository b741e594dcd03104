/*
 * Converts between the library's PoiGroup model and its Room entity. The entity adds a sync status
 * and a history event id, which the reverse mapping drops, returning only ids, name and color.
 */
package info.obvobex.driverapp.data

import info.obvobex.driverapp.models.LibPoiGroup
import info.obvobex.lib.pois.data.PoiGroupEntity
import info.obvobex.lib.pois.data.SyncStatus
import info.obvobex.lib.pois.models.PoiGroup

internal fun PoiGroup.toPoiGroupEntity(syncStatus: SyncStatus, eventId: Long): PoiGroupEntity {
    return PoiGroupEntity(
        localId = localId,
        serverId = serverId,
        name = name,
        color = color,
        status = syncStatus,
        eventId = eventId,
    )
}

fun PoiGroupEntity.toLibPoiGroup(): LibPoiGroup {
    return LibPoiGroup(
        localId = localId,
        serverId = serverId,
        name = name,
        color = color,
    )
}
