/*
 * Stores place groups: they are looked up by local or server id, listed once or as a Flow, and
 * inserted or updated, which returns a Long id.
 */
package info.obvobex.lib.pois.data

import info.obvobex.lib.pois.models.PoiGroup
import kotlinx.coroutines.flow.Flow

interface PoiGroupRepository {
    suspend fun getPoiGroup(localId: Long?, serverId: Long? = null): PoiGroup?

    suspend fun getPoiGroups(): List<PoiGroup>

    suspend fun getPoiGroupsFromServerIds(serverIds: List<Long>): List<PoiGroup>

    suspend fun insertOrUpdatePoiGroup(poiGroup: PoiGroup): Long

    fun poiGroupsFlow(): Flow<List<PoiGroup>>
}
