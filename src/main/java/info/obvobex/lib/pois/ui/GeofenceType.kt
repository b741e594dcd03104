package info.obvobex.lib.pois.ui

/**
 * The shape of a place's area: a circle around a point, or a polygon of corners.
 */
enum class GeofenceType {
    CIRCULAR,
    POLYGONAL
}
