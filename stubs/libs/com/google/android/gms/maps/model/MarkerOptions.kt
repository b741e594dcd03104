// Stand-in for the Maps SDK's MarkerOptions (play-services-maps is not served): a builder that keeps what it is given.
package com.google.android.gms.maps.model

class MarkerOptions {
    var position: LatLng? = null
        private set
    var icon: BitmapDescriptor? = null
        private set
    var anchorU = 0.5f
        private set
    var anchorV = 1f
        private set
    var isDraggable = false
        private set

    fun position(latLng: LatLng) = apply { position = latLng }

    fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }

    fun anchor(u: Float, v: Float) = apply {
        anchorU = u
        anchorV = v
    }

    fun draggable(draggable: Boolean) = apply { isDraggable = draggable }
}
