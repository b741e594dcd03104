// Stand-in for the Maps SDK's GoogleMap (play-services-maps is not served): draws nothing, keeps what is added, and hands clicks and marker drags to the listeners.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

class GoogleMap internal constructor() {

    fun interface OnMapClickListener {
        fun onMapClick(latLng: LatLng)
    }

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    interface OnMarkerDragListener {
        fun onMarkerDragStart(marker: Marker)
        fun onMarkerDrag(marker: Marker)
        fun onMarkerDragEnd(marker: Marker)
    }

    private var mapClickListener: OnMapClickListener? = null
    private var markerClickListener: OnMarkerClickListener? = null
    private var markerDragListener: OnMarkerDragListener? = null

    private val shownMarkers = ArrayList<Marker>()
    private val shownCircles = ArrayList<Circle>()
    private val shownPolygons = ArrayList<Polygon>()
    private val shownPolylines = ArrayList<Polyline>()

    // What is on the map now, in the order it was added (for tests).
    val markers: List<Marker> get() = shownMarkers.toList()
    val circles: List<Circle> get() = shownCircles.toList()
    val polygons: List<Polygon> get() = shownPolygons.toList()
    val polylines: List<Polyline> get() = shownPolylines.toList()

    val uiSettings = UiSettings()

    var mapType = MAP_TYPE_NORMAL

    fun setOnMapClickListener(listener: OnMapClickListener?) {
        mapClickListener = listener
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    fun setOnMarkerDragListener(listener: OnMarkerDragListener?) {
        markerDragListener = listener
    }

    // Nothing is drawn, so the padding and the camera have no effect.
    @Suppress("UNUSED_PARAMETER")
    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
    }

    @Suppress("UNUSED_PARAMETER")
    fun moveCamera(update: CameraUpdate) {
    }

    fun addMarker(options: MarkerOptions): Marker = Marker(options) { shownMarkers.remove(it) }.also { shownMarkers.add(it) }

    fun addCircle(options: CircleOptions): Circle = Circle(options) { shownCircles.remove(it) }.also { shownCircles.add(it) }

    fun addPolygon(options: PolygonOptions): Polygon = Polygon(options) { shownPolygons.remove(it) }.also { shownPolygons.add(it) }

    fun addPolyline(options: PolylineOptions): Polyline =
        Polyline(options) { shownPolylines.remove(it) }.also { shownPolylines.add(it) }

    /** A tap on the map at [latLng], as the user would make it (for tests). */
    fun performMapClick(latLng: LatLng) {
        mapClickListener?.onMapClick(latLng)
    }

    /** A tap on [marker]; true when the listener consumed it (for tests). */
    fun performMarkerClick(marker: Marker): Boolean = markerClickListener?.onMarkerClick(marker) ?: false

    /** Drags a draggable [marker] on this map to [to]: start, move, end (for tests). */
    fun performMarkerDrag(marker: Marker, to: LatLng) {
        if (!marker.isDraggable || marker !in shownMarkers) return
        markerDragListener?.onMarkerDragStart(marker)
        marker.position = to
        markerDragListener?.onMarkerDrag(marker)
        markerDragListener?.onMarkerDragEnd(marker)
    }

    companion object {
        private const val MAP_TYPE_NORMAL = 1
    }
}
