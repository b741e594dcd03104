// Stand-in for the Maps SDK's Marker (play-services-maps is not served): a marker kept by the map.
package com.google.android.gms.maps.model

class Marker internal constructor(options: MarkerOptions, private val onRemove: (Marker) -> Unit) {
    var position: LatLng = checkNotNull(options.position) { "MarkerOptions has no position" }
    val isDraggable = options.isDraggable

    fun remove() = onRemove(this)
}
