// Stand-in for the Maps SDK's CameraUpdateFactory (play-services-maps is not served).
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

/**
 * Each update only carries its call as text; nothing moves a camera.
 */
object CameraUpdateFactory {
    @JvmStatic
    fun zoomTo(zoom: Float) = CameraUpdate("zoomTo($zoom)")

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate("newLatLngZoom($latLng, $zoom)")

    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, width: Int, height: Int, padding: Int) =
        CameraUpdate("newLatLngBounds($bounds, $width, $height, $padding)")
}
