// Stand-in for the Maps SDK's CircleOptions (play-services-maps is not served): a builder that keeps what it is given.
package com.google.android.gms.maps.model

import android.graphics.Color

class CircleOptions {
    var center: LatLng? = null
        private set
    var radius = 0.0
        private set
    var fillColor = Color.TRANSPARENT
        private set
    var strokeColor = Color.BLACK
        private set
    var strokeWidth = 10f
        private set

    fun center(center: LatLng) = apply { this.center = center }

    fun radius(radius: Double) = apply { this.radius = radius }

    fun fillColor(color: Int) = apply { fillColor = color }

    fun strokeColor(color: Int) = apply { strokeColor = color }

    fun strokeWidth(width: Float) = apply { strokeWidth = width }
}
