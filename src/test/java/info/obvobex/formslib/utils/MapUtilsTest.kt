/*
 * Tests MapUtils' inside-geofence check and its distance to the geofence for a round POI and a
 * polygon POI, both centred on (0, 0). It also tests how PoiUtils parses a corner string, which
 * lists "longitude latitude" pairs and returns them as LatLng(latitude, longitude).
 */
package info.obvobex.formslib.utils

import com.google.android.gms.maps.model.LatLng

import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.utils.PoiUtils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MapUtilsTest {

    // 100 m around (0, 0)
    private val circle = poi(isRound = true, radius = 100.0, corners = "")

    // about 222 m square around (0, 0), corners as "longitude latitude"
    private val square = poi(isRound = false, radius = 0.0, corners = "-0.001 -0.001, 0.001 -0.001, 0.001 0.001, -0.001 0.001")

    @Test
    fun aPointIsInsideACircleOrAPolygonPoiOnlyWithinItsGeofence() {
        // 0.0005° of latitude is about 55 m, inside the 100 m radius. 0.0015° is about 167 m,
        // outside it.
        assertTrue(MapUtils.isInsideGeofence(LatLng(0.0005, 0.0), circle))
        assertFalse(MapUtils.isInsideGeofence(LatLng(0.0015, 0.0), circle))
        // (0.0009, 0.0009) lies within the ±0.001 square. 0.0011 is past its northern edge.
        assertTrue(MapUtils.isInsideGeofence(LatLng(0.0009, 0.0009), square))
        assertFalse(MapUtils.isInsideGeofence(LatLng(0.0011, 0.0), square))
    }

    @Test
    fun theDistanceIsMeasuredToTheGeofenceAndIsZeroInside() {
        // 0.0018° of latitude is 199 m, 0.002° is 221 m
        assertEquals(99.0, MapUtils.shortestDistanceToGeofence(LatLng(0.0018, 0.0), circle), 1.5)
        // The circle's edge is 100 m out, leaving 199 − 100 = 99 m. The square's northern edge is
        // at 0.001°, about 111 m, leaving 221 − 111 = 110 m.
        assertEquals(110.0, MapUtils.shortestDistanceToGeofence(LatLng(0.002, 0.0), square), 1.5)
        // A point inside gives exactly 0, not a negative distance.
        assertEquals(0.0, MapUtils.shortestDistanceToGeofence(LatLng(0.0005, 0.0), circle), 0.0)
        assertEquals(0.0, MapUtils.shortestDistanceToGeofence(LatLng(0.0, 0.0), square), 0.0)
    }

    @Test
    fun cornersSeparatedByCommaAndSpaceKeepEveryCorner() {
        // Pairs are separated by a comma and a space. The space must neither drop a corner nor
        // merge two of them.
        val vertices = PoiUtils.generateVertices("-1.0 2.0, -1.5 2.5, -2.0 3.0")

        assertEquals(listOf(LatLng(2.0, -1.0), LatLng(2.5, -1.5), LatLng(3.0, -2.0)), vertices)
    }

    /**
     * Only the radius, the round flag and the corners change between the two POIs.
     */
    private fun poi(isRound: Boolean, radius: Double, corners: String) =
        Poi(1, 1, "poi", 0.0, 0.0, radius, isRound, null, null, corners, 0.0, null, null, false)
}
