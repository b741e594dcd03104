// Stand-in for the Maps SDK's Polygon (play-services-maps is not served): a polygon kept by the map.
package com.google.android.gms.maps.model

class Polygon internal constructor(options: PolygonOptions, private val onRemove: (Polygon) -> Unit) {
    val points: List<LatLng> = options.points.toList()

    fun remove() = onRemove(this)
}
