package info.obvobex.formslib.utils

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

import info.obvobex.lib.pois.interfaces.LibraryPoi
import info.obvobex.lib.pois.ui.distanceToLocation
import info.obvobex.lib.pois.utils.PoiUtils

/**
 * The forms library's names for the POI library's geofence geometry.
 */
object MapUtils {

    /**
     * A square reaching [distance] metres north, east, south and west of [latLng].
     */
    fun boundsFromLatLng(latLng: LatLng, distance: Double): LatLngBounds = PoiUtils.boundsFromLatLng(latLng, distance)

    fun isInsideGeofence(latLng: LatLng, poi: LibraryPoi): Boolean = PoiUtils.isInsidePoi(latLng, poi)

    fun getClosestPointPoi(latLng: LatLng, poi: LibraryPoi): LatLng = PoiUtils.getClosestPointToGeofence(latLng, poi)

    /**
     * Metres to the geofence; 0 inside it.
     */
    fun shortestDistanceToGeofence(latLng: LatLng, poi: LibraryPoi): Double = poi.distanceToLocation(latLng).toDouble()
}
