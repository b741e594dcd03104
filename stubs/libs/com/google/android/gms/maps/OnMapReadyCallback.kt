// Stand-in for the Maps SDK's OnMapReadyCallback (play-services-maps is not served).
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    fun onMapReady(map: GoogleMap)
}
