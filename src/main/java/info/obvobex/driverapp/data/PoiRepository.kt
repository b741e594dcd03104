/*
 * Finds stored points of interest around a position, builds the ordered list shown for them, and
 * can wipe stored pois and groups. The constructor takes DAOs from the application object and
 * builds two library repositories, one for pois and one for poi groups. retrievePoisNearLocation
 * asks for pois whose bounds contain the position and fills in missing local group ids from the
 * groups' server ids. It then keeps each poi whose geofence holds the position, or whose closest
 * point lies within MAX_DISTANCE_TO_POI. The lookups run on the IO dispatcher.
 */
package info.obvobex.driverapp.data

import android.content.Context

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil

import info.obvobex.driverapp.app.App
import info.obvobex.driverapp.forms.PoiListItem
import info.obvobex.formslib.utils.MapUtils
import info.obvobex.lib.pois.interfaces.LibraryPoi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Gets subclass of pois within area around driver's location
 */
class PoiRepository(val context: Context) {

    companion object {

        /**
         * Limit in meters, since SphericalUtil.computeDistanceBetween measures in meters; a poi
         * exactly 100 away is still kept.
         */
        private const val MAX_DISTANCE_TO_POI = 100
    }

    private val poiRepo: LibPoiRepository
    private val poiGroupRepo: LibPoiGroupRepository

    init {
        // The cast throws ClassCastException if the application context is not App, since all DAOs
        // come from it.
        val app = context.applicationContext as App

        poiRepo = LibPoiRepository(
            context, app.poiDao, app.poiImageDao, app.historyEventDao
        )
        poiGroupRepo = LibPoiGroupRepository(
            context, app.poiGroupDao, app.historyEventDao
        )
    }

    /**
     * Check if pois have their local group id set up,
     * otherwise take it from the poi group with the same server id
     */
    private suspend fun associateLocalPoiGroupId(pois: List<LibraryPoi>) = withContext(Dispatchers.IO){

        val groups = poiGroupRepo.getPoiGroups()
        if(!groups.isNullOrEmpty()){
            val groupsMap = groups.associateBy { it.serverId }

            for (poi in pois) {
                // Only null or non-positive ids count as unset; a poi whose server group id
                // matches no group is set to null here.
                if(poi.localGroupId == null || poi.localGroupId!! <= 0){
                    val gr = groupsMap[poi.serverGroupId]
                    poi.localGroupId = gr?.localId
                }
            }
        }
    }

    /**
     * Retrieve pois which include location inside their area
     * Sorts them by area
     *
     * Retrieve pois which are within 100 meters to given location
     * Sorts them by distance
     */
    suspend fun retrievePoisNearLocation(location: LatLng): ArrayList<PoiListItem> =
        withContext(Dispatchers.IO) {

            val pois =
                poiRepo.getPoisWhichBoundsContainLocation(location.latitude, location.longitude)
            val poiGroups = poiGroupRepo.getPoiGroups()

            val groups = poiGroups.associateBy { it.localId }

            // Must run before the loop so the group lookup below sees the filled-in local ids; it
            // changes the pois in place.
            associateLocalPoiGroupId(pois)

            val containsLocationList = ArrayList<PoiListItem>()
            val nearestLocations = ArrayList<PoiListItem>()

            for (poi in pois) {

                val pgroup = poi.localGroupId?.let { groups[it] }

                if (info.obvobex.formslib.utils.MapUtils.isInsideGeofence(location, poi)) {
                        containsLocationList.add(
                            PoiListItem(
                                poi,
                                0,
                                pgroup
                            )
                        )
                } else {
                    // Outside the geofence the distance is taken to the poi's nearest point, then
                    // truncated to whole meters, so 100.7 becomes 100 and still passes the check
                    // below.
                    val closestPoint = (info.obvobex.formslib.utils.MapUtils.getClosestPointPoi(location, poi))
                    val distance =
                        SphericalUtil.computeDistanceBetween(location, closestPoint).toInt()
                    if (distance <= MAX_DISTANCE_TO_POI) {

                        nearestLocations.add(
                            PoiListItem(
                                poi,
                                distance,
                                pgroup
                            )
                        )
                    }
                }
            }

            val sortedPois = ArrayList<PoiListItem>()
            // Pois containing the position come first, with distance 0, smallest area first;
            // nearby pois follow, nearest first.
            sortedPois.addAll(containsLocationList.sortedBy { it.poi.area })

            sortedPois.addAll(nearestLocations.sortedBy { it.distance })

            return@withContext sortedPois
        }

    fun deletePoisAndPoiGroups() {
        // The caller gets no signal when deletion finishes; pois are deleted before groups.
        CoroutineScope(Dispatchers.IO).launch {
            poiRepo.deletePois()
            poiGroupRepo.deletePoiGroups()
        }
    }
}
