package info.obvobex.lib.pois.utils

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil

object PolygonUtils {

    /**
     * The point of the polygon's outline (closed from the last vertex back to the first) nearest
     * to [location], or [location] itself when there are no vertices. Each edge is taken as a
     * straight line in a plane whose longitudes are scaled by the cosine of the latitude, which
     * holds for edges of a few kilometres.
     */
    fun closestLocationToPolygon(location: LatLng, vertices: List<LatLng>): LatLng {
        val scale = Math.cos(Math.toRadians(location.latitude))
        return vertices.indices
            .map { closestOnEdge(location, vertices[it], vertices[(it + 1) % vertices.size], scale) }
            .minByOrNull { SphericalUtil.computeDistanceBetween(location, it) } ?: location
    }

    private fun closestOnEdge(p: LatLng, a: LatLng, b: LatLng, scale: Double): LatLng {
        val edgeX = (b.longitude - a.longitude) * scale
        val edgeY = b.latitude - a.latitude
        val pointX = (p.longitude - a.longitude) * scale
        val pointY = p.latitude - a.latitude
        val lengthSquared = edgeX * edgeX + edgeY * edgeY
        // position of the projection along the edge, 0 at a and 1 at b
        val t = if (lengthSquared == 0.0) 0.0 else ((pointX * edgeX + pointY * edgeY) / lengthSquared).coerceIn(0.0, 1.0)
        return LatLng(a.latitude + t * (b.latitude - a.latitude), a.longitude + t * (b.longitude - a.longitude))
    }
}
