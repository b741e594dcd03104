package info.obvobex.lib.pois.utils

import com.google.android.gms.maps.model.LatLng

/**
 * A point in degrees, unlike LatLng not wrapped or clamped.
 */
data class InternalLatLng(val latitude: Double, val longitude: Double)

fun LatLng.toInternal(): InternalLatLng = InternalLatLng(latitude, longitude)
