// Stand-in for the Maps SDK's CameraUpdate (play-services-maps is not served): nothing is drawn, so it only names the move.
package com.google.android.gms.maps

class CameraUpdate internal constructor(private val description: String) {
    override fun toString() = description
}
