package info.obvobex.lib.pois.ui

import com.google.android.gms.maps.model.LatLng

import info.obvobex.lib.pois.interfaces.LibraryPoi
import info.obvobex.lib.pois.utils.PoiUtils

/**
 * Whole metres from [latLng] to the POI's geofence; 0 inside it.
 */
fun LibraryPoi.distanceToLocation(latLng: LatLng): Int =
    if (PoiUtils.isInsidePoi(latLng, this)) 0 else PoiUtils.shortestDistanceToGeofence(latLng, this)
