package info.obvobex.lib.pois.utils

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.PolyUtil
import com.google.maps.android.SphericalUtil

import info.obvobex.lib.pois.interfaces.LibraryPoi
import info.obvobex.lib.pois.network.ApiPoi
import info.obvobex.lib.pois.network.ApiPoiGroup
import info.obvobex.locationrepository.LocationUtils

import java.util.LinkedList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PoiUtils {

    class InvalidPOIException(s: String) : Exception(s)

    companion object {

        @JvmStatic
        fun getClosestPointToGeofence(location: LatLng, poi: LibraryPoi, insideDelta: Double = 0.0): LatLng = if (!poi.isRound) {
            val vertices = generateVertices(poi.corners)
            PolygonUtils.closestLocationToPolygon(location, vertices)
        } else (
                if (poi.radius > 0) {
                    val poiCoordinates = InternalLatLng(poi.latitude, poi.longitude)
                    closestPointToCircle(location.toInternal(), poiCoordinates, poi.radius - insideDelta)
                } else LatLng(poi.latitude, poi.longitude)
                )

        /**
         * Returns the LatLngBounds covering a geofence.
         *
         * For a round geofence the bounds are built around the origin, extended by the radius plus 100 meters.
         * For a polygonal geofence the bounds of the corners (or the origin if there are none) are extended
         * by the radius, using at least 100 meters.
         *
         * @param origin the geofence center
         * @param radius the geofence radius in meters
         * @param corners the polygon corners string
         * @param isRound true if the geofence is a circle
         * @return the bounds of the geofence
         */
        fun generateLatLngBounds(origin: LatLng, radius: Double, corners: String, isRound: Boolean): LatLngBounds {
            var ne = origin
            var sw = origin
            var newRadius: Double

            if (!isRound) {
                val vertices = verticesFromCornersString(corners)

                val builder = LatLngBounds.Builder()
                // LatLngBounds.Builder.build() throws when nothing was included, so the origin
                // stands in when the corners yield no vertices.
                if (vertices.isEmpty()) {
                    builder.include(origin)
                } else {
                    for (vertex in vertices) {
                        builder.include(vertex)
                    }
                }
                val bounds = builder.build()

                ne = bounds.northeast
                sw = bounds.southwest
                //use a radius of at least 100 meters
                newRadius = radius.coerceAtLeast(100.0) * Math.sqrt(2.0)
            } else {
                // Radius 50 gives (50 + 100) * sqrt(2) ≈ 212 m diagonally, which is about 150 m on
                // each axis beyond the center.
                newRadius = (radius + 100) * Math.sqrt(2.0)
            }

            //extend the corners diagonally by the computed radius
            val builder = LatLngBounds.Builder()
            builder.include(SphericalUtil.computeOffset(ne, newRadius, 45.0))
            builder.include(SphericalUtil.computeOffset(sw, newRadius, 225.0))
            return builder.build()
        }

        /**
         * Converts a polygon string of the form "x y, x2 y2, ..." to a list of LatLng objects
         */
        private fun verticesFromCornersString(cornersString: String): LinkedList<LatLng> {
            val vertices = LinkedList<LatLng>()

            var strippedCorners = cornersString
            if (cornersString.isNotEmpty()) {
                // Only the text between the first "((" and the last "))" is kept, so a wrapped
                // list like "((x y, x y))" parses the same as a bare one.
                if (cornersString.contains("((")) {
                    val startAt = cornersString.indexOf("((") + "((".length
                    val endAt = cornersString.lastIndexOf("))")
                    strippedCorners = strippedCorners.substring(startAt, endAt)
                }
                val csArray = strippedCorners.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                for (cs in csArray) {
                    val trimmedCoordinates = cs.trim()
                    // Each pair is "x y" split on single whitespace characters. Pairs with fewer
                    // than two tokens are skipped, and so are pairs whose numbers do not parse.
                    val coordinateArray = trimmedCoordinates.split("\\s".toRegex())
                    if (coordinateArray.size < 2) {
                        continue
                    }
                    try {
                        // x is the longitude and y the latitude, so index 1 comes first in LatLng.
                        val currentLatLng = LatLng(coordinateArray[1].toDouble(), coordinateArray[0].toDouble())
                        vertices.add(currentLatLng)
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }

                }
            }
            return vertices
        }

        /**
         * Convert a single JSON object into a Poi. Throws InvalidPOIException, if POI seems to be invalid.
         *
         * @return the parsed ApiPoi
         * @throws InvalidPOIException Invalid data
         */
        @Throws(InvalidPOIException::class)
        private fun poiFromJson(json: JSONObject): ApiPoi {
            // Defaults apply when a key is absent: radius 10, round, group 0 and area 10.
            val radius = json.optDouble("radius", 10.0)
            val isRound = json.optInt("is_round", 1)
            val groupId = json.optLong("group_id", 0L)
            val id: Long

            // isNull is true both for a missing key and for a JSON null, so either one rejects the
            // poi.
            if (!json.isNull("id")) {
                id = json.optLong("id", 0)
            } else {
                throw InvalidPOIException("No id found")
            }

            val label: String
            if (!json.isNull("name")) {
                label = json.optString("name", "N/A")
            } else {
                throw InvalidPOIException("No name found")
            }

            val lat: Double
            if (!json.isNull("y")) {
                lat = json.optDouble("y", 0.0)
            } else {
                throw InvalidPOIException("No latitude found")
            }

            val lon: Double
            if (!json.isNull("x")) {
                lon = json.optDouble("x", 0.0)
            } else {
                throw InvalidPOIException("No longitude found")
            }
            val corners = json.optString("corners", "")
            val area = json.optDouble("area", 10.0)
            // Without the key this is null rather than an empty string.
            val remoteId = json.optString("remoteId", null)
            val sensorId = json.optString("c", null)
            // Any non-zero value counts as true, and an absent key also gives true.
            val validForAllAreas = json.optInt("uaa", 1) != 0

            return ApiPoi(id, label, lat, lon, radius, isRound, groupId, corners, area, 0, remoteId, sensorId, validForAllAreas)
        }

        /**
         * Convert a JSON array into an LinkedList of ApiPoi objects
         *
         * @return LinkedList of ApiPoi, empty if none available
         */
        @Throws(JSONException::class)
        fun poisFromJsonArray(json: JSONArray): LinkedList<ApiPoi> {
            val poiList = LinkedList<ApiPoi>()
            val poiCount = json.length()
            if (poiCount > 0) {
                var i = 0
                while (i < poiCount) {
                    try {
                        // A poi missing a required field is dropped silently. An element that is
                        // not an object throws JSONException, which aborts the whole list.
                        val newJson = json.getJSONObject(i)
                        poiList.add(poiFromJson(newJson))
                    } catch (ignored: InvalidPOIException) {
                    }

                    i++
                }
            }
            return poiList
        }

        /**
         * Convert a single JSON object into an ApiPoiGroup
         *
         * @return the parsed ApiPoiGroup
         */
        private fun poiGroupFromJson(data: JSONObject): ApiPoiGroup {
            // An absent id gives -1, and an absent color gives black.
            val id = data.optLong("id", -1)
            val name = data.optString("name", "")
            val color = data.optString("color", "#000000")
            val deactivated = data.optInt("deactivated", 0)

            return ApiPoiGroup(id,name,color,deactivated)
        }

        /**
         * Convert a JSON array into a List of ApiPoiGroup objects
         *
         * @return List of ApiPoiGroup, empty if none available
         */
        @Throws(JSONException::class)
        fun poiGroupsFromJsonArray(json: JSONArray): List<ApiPoiGroup> {
            val result = mutableListOf<ApiPoiGroup>()
            val poiCount = json.length()
            if (poiCount > 0) {
                var i = 0
                while (i < poiCount) {
                    try {
                        // An element that is not an object throws JSONException out of this
                        // method.
                        val newJson = json.getJSONObject(i)
                        result.add(poiGroupFromJson(newJson))
                    } catch (ignored: InvalidPOIException) {
                    }
                    i++
                }
            }
            return result
        }

        /**
         * Generate list of vertices from area string
         *
         * @return List of LatLng objects
         */
        fun generateVertices(corners: String): List<LatLng> {
            val vertices = LinkedList<LatLng>()

            if (!corners.isBlank()) {
                var strippedCorners = corners
                // The wrapper is stripped only when both "((" and "))" are present.
                if (strippedCorners.contains("((") && strippedCorners.contains("))")) {
                    val startAt = strippedCorners.indexOf("((") + 2
                    strippedCorners = strippedCorners.substring(startAt, strippedCorners.lastIndexOf("))"))
                }
                for (cornerString in strippedCorners.split(",")) {
                    // Splitting on runs of spaces means the pair "x y" yields x at index 0 and y
                    // at index 1. Entries with fewer than two tokens are skipped through the
                    // IndexOutOfBoundsException catch.
                    val cornerList = cornerString.trim().split(" +".toRegex())
                    try {
                        val currentLatLng = LatLng(cornerList[1].toDouble(), cornerList[0].toDouble())
                        vertices.add(currentLatLng)
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    } catch (e: IndexOutOfBoundsException) {
                        e.printStackTrace()
                    }

                }
            }

            return vertices
        }

        /**
         * Checks if the location lies inside the poi geofence, which can be a polygon or a circle.
         * A round poi without a positive radius never contains the location.
         *
         * @param location the user location
         * @param poi the poi
         */
        fun isInsidePoi(location: LatLng, poi: LibraryPoi): Boolean {
            val curInternal = location.toInternal()
            // A polygonal poi counts points on its edge as inside.
            return if (!poi.isRound) {
                isInsidePolygonal(location, poi)
            } else {
                if (poi.radius > 0) {
                    val poiCoordinates = InternalLatLng(poi.latitude, poi.longitude)
                    isInsideCircular(curInternal, poiCoordinates, poi.radius)
                } else {
                    false
                }
            }
        }

        /**
         * Returns true if the location is inside the poi, or if its distance to the closest
         * point of the geofence is within the poi radius (at least 100 meters)
         *
         * @param location the location to check if in poi
         * @param poi      the poi of concern
         */
        fun isInRangeOfPoi(location: LatLng, poi: LibraryPoi): Boolean {
            val curInternal = location.toInternal()
            // Because the distance check uses at least 100 m, a round poi with no positive radius
            // is still in range within 100 m of its center.
            return (if (!poi.isRound) {
                isInsidePolygonal(location, poi)
            } else {
                if (poi.radius > 0) {
                    val poiCoordinates = InternalLatLng(poi.latitude, poi.longitude)
                    isInsideCircular(curInternal, poiCoordinates, poi.radius)
                } else {
                    false
                }
            }) || isDistanceToPoiLessThanRadius(location, poi)
        }

        /**
         * Checks if the distance from the location to the closest point of the geofence
         * is within the poi radius, using at least 100 meters
         *
         * @param cur the location to check if in poi
         * @param poi the poi of concern
         */
        private fun isDistanceToPoiLessThanRadius(cur: LatLng, poi: LibraryPoi): Boolean {

            // get the closest point on the geofence
            val closestPoint = getClosestPointToGeofence(cur, poi, 0.0)
            val stat = LocationUtils.computeDistanceAndBearing(cur.latitude, cur.longitude, closestPoint.latitude, closestPoint.longitude)
            val distance = stat.distance
            //use a radius of at least 100 meters
            val radius = if (poi.radius <= 100) 100.0 else poi.radius

            return distance <= radius

        }

        /**
         * Checks if point is in the polygon or on its edge
         *
         * @param cur the location to check if in poi
         * @param poi the poi of concern
         * @return true if cur is in polygon poi, false otherwise
         */
        private fun isInsidePolygonal(cur: LatLng, poi: LibraryPoi): Boolean {

            val vertices = PoiUtils.generateVertices(poi.corners)

            return PolyUtil.containsLocation(cur, vertices, true)
                    || PolyUtil.isLocationOnEdge(cur, vertices, true)
        }

        /**
         * Checks if point is in circle
         *
         * @param location location to check if in poi
         * @param poiLocation  poi circular center location.
         * @param radius  poi circular radius.
         * @return true if location is in circular poi
         * false otherwise
         */
        internal fun isInsideCircular(location: InternalLatLng, poiLocation: InternalLatLng, radius: Double): Boolean {
            val stat = LocationUtils.computeDistanceAndBearing(location.latitude, location.longitude, poiLocation.latitude, poiLocation.longitude)
            val dis = stat.distance
            // A location exactly at radius counts as inside.
            return dis <= radius
        }

        /**
         * Get the closes point to the circular poi
         *
         * @param cur            the user location to get the closes location to the circular poi
         * @param poiLocation the center location pf the circular
         * @param radius     the radius of the circular
         * @return the closest location to the circular poi
         */
        private fun closestPointToCircle(cur: InternalLatLng, poiLocation: InternalLatLng, radius: Double): LatLng {

            //get the angle degree from the user to the poi center
            val heading = PoiUtils.computeHeading(poiLocation, cur)
            //compute the same angle from the radius
            return PoiUtils.computeOffset(poiLocation, radius, heading)
        }

        /**
         * Follow heading from point to distance given and find the location understudy
         *
         * @param from     the user location
         * @param distance the radius
         * @param heading  the angle to follow
         * @return the needed location from the given angel and radius from the location of concern
         */
        private fun computeOffset(from: InternalLatLng, distance: Double, heading: Double): LatLng {
            var heading = heading
            // This is the mean earth radius in meters. It turns the distance into an angle in
            // radians, the form the spherical destination formula needs.
            val EARTH_RADIUS = 6371009.0
            val distance = distance / EARTH_RADIUS
            heading = Math.toRadians(heading)
            val fromLatRad = Math.toRadians(from.latitude)
            val fromLngRad = Math.toRadians(from.longitude)
            val cosDistance = Math.cos(distance)
            val sinDistance = Math.sin(distance)
            val sinFromLatRad = Math.sin(fromLatRad)
            val cosFromLatRad = Math.cos(fromLatRad)
            val sinLat = cosDistance * sinFromLatRad + sinDistance * cosFromLatRad * Math.cos(heading)
            val dLng = Math.atan2(
                    sinDistance * cosFromLatRad * Math.sin(heading),
                    cosDistance - sinFromLatRad * sinLat)
            // The longitude sum is not wrapped here. The LatLng constructor brings it back into
            // [-180, 180).
            return LatLng(Math.toDegrees(Math.asin(sinLat)), Math.toDegrees(fromLngRad + dLng))
        }

        /**
         * Find the angle between given two geo points
         *
         * @param from first point to calculate angle between
         * @param to   second point to calculate angle between
         * @return the angel between the two given
         */
        private fun computeHeading(from: InternalLatLng, to: InternalLatLng): Double {
            val fromLat = Math.toRadians(from.latitude)
            val fromLng = Math.toRadians(from.longitude)
            val toLat = Math.toRadians(to.latitude)
            val toLng = Math.toRadians(to.longitude)
            val dLng = toLng - fromLng
            val heading = Math.atan2(
                    Math.sin(dLng) * Math.cos(toLat),
                    Math.cos(fromLat) * Math.sin(toLat) - Math.sin(fromLat) * Math.cos(toLat) * Math.cos(dLng))
            // The initial bearing is in degrees clockwise from north, wrapped into [-180, 180).
            // For example, a raw value of 190 becomes -170.
            return PoiUtils.wrap(Math.toDegrees(heading), -180.0, 180.0)
        }

        private fun wrap(n: Double, min: Double, max: Double): Double {
            // Values already in [min, max) pass through unchanged. Otherwise the value is shifted,
            // reduced modulo the span and shifted back: wrap(190, -180, 180) = mod(370, 360) - 180
            // = -170.
            return if (n >= min && n < max) n else PoiUtils.mod(n - min, max - min) + min
        }

        private fun mod(x: Double, m: Double): Double {
            // Kotlin's % keeps the sign of x, so m is added before a second modulo to make the
            // result land in [0, m). For example, mod(-30, 360) = 330.
            return (x % m + m) % m
        }

        /**
         * Returns the bounds of an square with x distance located around the current LatLng
         *
         * @param latLng   - Location center of square being calculated
         * @param distance   - distance around the center in meters
         * @return LatLngBounds
         */
        fun boundsFromLatLng(latLng: LatLng, distance: Double): LatLngBounds {
            val builder = LatLngBounds.Builder()

            // The points are distance meters north, east, south and west of the center. The bounds
            // therefore span 2 * distance on each axis.
            builder.include(PoiUtils.computeOffset(latLng.toInternal(), distance, 0.0))
            builder.include(PoiUtils.computeOffset(latLng.toInternal(), distance, 90.0))
            builder.include(PoiUtils.computeOffset(latLng.toInternal(), distance, 180.0))
            builder.include(PoiUtils.computeOffset(latLng.toInternal(), distance, 270.0))

            return builder.build()
        }

        /**
         * Returns the distance to the closes border of the geofence
         *
         * @param latLng The current location
         * @param poi the poi
         * @return Distance in Meters
         */
        fun shortestDistanceToGeofence(latLng: LatLng, poi: LibraryPoi): Int {
            val closestPoint = getClosestPointToGeofence(latLng, poi)
            val stat = LocationUtils.computeDistanceAndBearing(latLng.latitude, latLng.longitude, closestPoint.latitude, closestPoint.longitude)
            // toInt truncates toward zero. For a round poi the distance is measured to the circle,
            // so a location inside it still gets a positive value.
            return stat.distance.toInt()
        }
    }
}
