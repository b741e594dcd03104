// Stand-in for the Maps SDK's Circle (play-services-maps is not served): a circle kept by the map.
package com.google.android.gms.maps.model

class Circle internal constructor(options: CircleOptions, private val onRemove: (Circle) -> Unit) {
    val center: LatLng = checkNotNull(options.center) { "CircleOptions has no center" }
    val radius = options.radius

    fun remove() = onRemove(this)
}
