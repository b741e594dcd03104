/*
 * Converts server POI and POI-group records into database entities, and gives each POI a
 * latitude/longitude bounding box. toPoiEntity calls bounds, which picks circle bounds for round
 * POIs and polygon bounds built from the parsed corner text for all others. If no vertex can be
 * parsed, bounds falls back to the circle. Both box helpers pad the box by about 100 metres on
 * each side.
 */
package info.obvobex.driverapp.services

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.SphericalUtil
import info.obvobex.lib.pois.data.PoiEntity
import info.obvobex.lib.pois.data.PoiGroupEntity
import info.obvobex.lib.pois.network.ApiPoi
import info.obvobex.lib.pois.network.ApiPoiGroup
import kotlin.math.sqrt

/**
 * The first constructor argument is 0 and the event id is null, so only the server id, name and
 * colour come from the API record.
 */
internal fun ApiPoiGroup.toPoiGroupEntity() = PoiGroupEntity(0, this.id, this.name,
    this.color, eventId = null)


/**
 * The 45° and 225° offsets by √2·(radius+100) metres land on the north-east and south-west corners
 * of a square of half-side radius+100. For example, radius 50 gives a 150 m half-side and offsets
 * of about 212 m.
 */
private fun circleBounds(center: LatLng, radius: Double): LatLngBounds {
    val builder = LatLngBounds.Builder()
    val bufferedRadius = radius + 100
    builder.include(SphericalUtil.computeOffset(center, sqrt(2.0) * bufferedRadius, 45.0))
    builder.include(SphericalUtil.computeOffset(center, sqrt(2.0) * bufferedRadius, 225.0))
    return builder.build()
}

private fun polygonBounds(center: LatLng, vertices: ArrayList<LatLng>?): LatLngBounds {
    val builder = LatLngBounds.Builder()
    val polygonBuilder = LatLngBounds.Builder()
    // With no vertex list, the box shrinks to the centre point, so the builder still has one point
    // to build from.
    if(vertices == null) polygonBuilder.include(center)
    vertices?.forEach { polygonBuilder.include(it) }

    val polygonBounds = polygonBuilder.build()
    // 100·1.42 is about 100·√2, so each corner moves roughly 100 m both north and east (or south
    // and west).
    builder.include(SphericalUtil.computeOffset(polygonBounds.northeast, 100 * 1.42, 45.0))
    builder.include(SphericalUtil.computeOffset(polygonBounds.southwest, 100 * 1.42, 225.0))
    return builder.build()
}

private fun parseVertices(apiPoi: ApiPoi): ArrayList<LatLng> {
    val vertices = ArrayList<LatLng>()

    // An empty result makes bounds fall back to circle bounds.
    if(apiPoi.corners.isBlank()) return vertices

    // corners  may be provided in format: 'POLYGON(( position list ))' or 'position list'
    var positions = if(apiPoi.corners.contains("((")) apiPoi.corners.substring(apiPoi.corners.indexOf("((") + 2, apiPoi.corners.lastIndexOf("))")) else apiPoi.corners
    // Only trailing empty pieces are dropped, so "a b, c d," yields two pairs.
    val coordPairs: Array<String> = positions.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
    // each pair in the array contains 2 numeric values separated with one or more spaces
    // [longitude,latitude] -> position list
    //["-122.1673753 37.4265972", "-122.1677932 37.4263473",]
    val emptySpaceRegex = " +" // matches one or more spaces
    for (pair in coordPairs) {
        try {
            val coordValues = pair.trim().split(emptySpaceRegex.toRegex())
            if (coordValues.size >= 2) {
                // Pairs are longitude first, but LatLng takes latitude first, hence index 1 before
                // index 0. Values after the second are ignored, and pairs with fewer than two
                // values are skipped.
                vertices.add(LatLng(coordValues[1].toDouble(), coordValues[0].toDouble()))
            }
        }catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }
    return vertices
}

private fun bounds(apiPoi: ApiPoi): LatLngBounds {
    val center = LatLng(apiPoi.latitude, apiPoi.longitude)
    // Only the value 1 means round; any other value takes the polygon path.
    return if(apiPoi.isRound == 1) {
        circleBounds(center, apiPoi.radius)
    }else {
        val vertices = parseVertices(apiPoi)
        if (vertices.isNotEmpty()) {
            polygonBounds(center, vertices)
        } else {
            circleBounds(center, apiPoi.radius)
        }
    }
}

/**
 * A null contact is stored as an empty string and a null useAsAddress as true. The computed box
 * fills the four corner fields.
 */
fun ApiPoi.toPoiEntity(): PoiEntity {
    val bounds = bounds(this)
    return PoiEntity(0, id, name, latitude, longitude, radius,
        isRound == 1, 0, groupId, corners, area, remoteId, contact ?: "",
        useAsAddress ?: true, southWestLatitude = bounds.southwest.latitude,
        southWestLongitude = bounds.southwest.longitude, northEastLatitude = bounds.northeast.latitude,
        northEastLongitude = bounds.northeast.longitude, eventId = null)
}
