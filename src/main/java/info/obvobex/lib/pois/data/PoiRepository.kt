/*
 * Declares the suspending data-access contract for POIs, groups and images. It supports lookup by
 * local or server id, by a name hint, or by a coordinate. Every call must be made from a
 * coroutine.
 */
package info.obvobex.lib.pois.data

import com.google.android.gms.maps.model.LatLng

import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiImage

interface PoiRepository {
    suspend fun getPoiByIds(localId : Long?, serverId : Long?): Poi?

    suspend fun getPoiGroupLocalId(serverGroupId : Long?): Long?

    suspend fun insertPoi(poi: Poi) : Long

    suspend fun insertPoiImageIfNotExist(images: List<PoiImage>)

    suspend fun getPoisByHint(hint: String) : List<Poi>

    suspend fun getPoisWhichBoundsContainLocation(latitude: Double, longitude: Double) : List<Poi>

    /**
     * Combines a point-in-bounds test with a filter on the given POI ids or group ids.
     */
    suspend fun getPoisContainingLocationByIdsOrGroupIds(latitude: Double, longitude: Double, poiIds: ArrayList<Long>, poiGroupIds: ArrayList<Long>) : List<Poi>

    suspend fun areParamsValidForNewPoi(latLng : LatLng?, name: String) : Boolean

    suspend fun getPoisFromServerIds(poiIds : ArrayList<Long>) : List<Poi>
}
