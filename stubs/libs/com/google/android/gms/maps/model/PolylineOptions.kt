// Stand-in for the Maps SDK's PolylineOptions (play-services-maps is not served): a builder that keeps what it is given.
package com.google.android.gms.maps.model

import android.graphics.Color

class PolylineOptions {
    val points = ArrayList<LatLng>()
    var width = 10f
        private set
    var color = Color.BLACK
        private set

    fun addAll(points: Iterable<LatLng>) = apply { this.points.addAll(points) }

    fun width(width: Float) = apply { this.width = width }

    fun color(color: Int) = apply { this.color = color }
}
