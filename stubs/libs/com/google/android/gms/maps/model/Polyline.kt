// Stand-in for the Maps SDK's Polyline (play-services-maps is not served): a line kept by the map.
package com.google.android.gms.maps.model

class Polyline internal constructor(options: PolylineOptions, private val onRemove: (Polyline) -> Unit) {
    var points: List<LatLng> = options.points.toList()
        set(value) {
            field = value.toList()
        }

    fun remove() = onRemove(this)
}
