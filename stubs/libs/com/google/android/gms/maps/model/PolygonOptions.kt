// Stand-in for the Maps SDK's PolygonOptions (play-services-maps is not served): a builder that keeps what it is given.
package com.google.android.gms.maps.model

import android.graphics.Color

class PolygonOptions {
    val points = ArrayList<LatLng>()
    var fillColor = Color.TRANSPARENT
        private set
    var strokeColor = Color.BLACK
        private set

    fun addAll(points: Iterable<LatLng>) = apply { this.points.addAll(points) }

    fun fillColor(color: Int) = apply { fillColor = color }

    fun strokeColor(color: Int) = apply { strokeColor = color }
}
