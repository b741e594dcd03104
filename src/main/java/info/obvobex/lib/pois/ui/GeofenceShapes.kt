/*
 * Turns geofence shapes into stored values: a vertex list into a corners string, and a circle
 * radius into an area.
 */
package info.obvobex.lib.pois.ui

import com.google.android.gms.maps.model.LatLng
import kotlin.math.PI

// "lng lat,lng lat,..."
internal fun List<LatLng>?.generateCornersString(): String =
    this?.let {
        if (it.isNotEmpty()) {
            StringBuilder().apply {
                this@generateCornersString.forEach { point ->
                    this.append(",")
                    this.append(point.longitude)
                    this.append(" ")
                    this.append(point.latitude)
                }
            }.toString().substring(1)
        } else {
            ""
        }
    } ?: ""

/**
 * A radius of 30 gives about 2827.4.
 */
internal fun calculateCircleArea(circularRadius: Int): Double =
    circularRadius.toDouble().let { PI * it * it }
