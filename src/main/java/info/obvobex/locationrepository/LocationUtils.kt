package info.obvobex.locationrepository

import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Calculates the distance and bearings between two latitude and longitude locations
 * on the WGS84 ellipsoid, using Vincenty's inverse formula.
 */
object LocationUtils {
    // semi-minor axis of the WGS84 ellipsoid, in metres
    private const val b = 6356752.3142
    // flattening of the ellipsoid
    private const val flattening = 0.0033528106718309896
    // (a^2 - b^2) / b^2
    private const val secondEccentricitySquared = 0.006739496756586903

    /**
     * Computes the distance and the initial and final bearings between two locations given in degrees.
     *
     * Look at a result as [LocationUtils.LocationBearingDistance] object.
     */
    fun computeDistanceAndBearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): LocationBearingDistance {

        // to radians
        val latitude1Rad = lat1 * (Math.PI / 180)
        val longitude1Rad = lon1 * (Math.PI / 180)
        val latitude2Rad = lat2 * (Math.PI / 180)
        val longitude2Rad = lon2 * (Math.PI / 180)

        // Not wrapped to the range -180 to 180 degrees, since only its sine and cosine affect the
        // results.
        val geographicalLocationDiff = longitude2Rad - longitude1Rad

        var sigma: Double
        // reduced latitudes
        val U1: Double = atan((1 - flattening) * tan(latitude1Rad))
        val U2: Double = atan((1 - flattening) * tan(latitude2Rad))
        val cosU1: Double = cos(U1)
        val cosU2: Double = cos(U2)
        val sinU1: Double = sin(U1)
        val sinU2: Double = sin(U2)
        val cosU1cosU2: Double = cosU1 * cosU2
        val sinU1sinU2: Double = sinU1 * sinU2

        var sinSigma: Double
        var cosSigma: Double

        // Set initial value of Lamda same as geographical locations.
        var Lamda: Double = geographicalLocationDiff

        var sinLamda: Double
        var cosLamda: Double
        var sinAlpha: Double
        var cosSqAlpha: Double

        var cos2SigmaM: Double
        var C: Double
        var A: Double
        var deltaSigma: Double
        var x: Double
        var y: Double

        // Begin iteration
        var lambda0: Double
        // At most 20 passes run; if the change has not dropped below 1e-12 by then, as with nearly
        // antipodal points, the last values are used. With equal longitudes Lamda stays 0, the
        // change is 0/0, and all 20 passes run.
        var count = 0

        // Loop to recompute calculations for defined times
        do {
            count += 1

            cosLamda = cos(Lamda)
            sinLamda = sin(Lamda)

            x = cosU2 * sinLamda
            y = cosU1 * sinU2 - sinU1 * cosU2 * cosLamda

            sinSigma = sqrt(x * x + y * y)
            cosSigma = sinU1sinU2 + cosU1cosU2 * cosLamda
            // arc length between P1 and P2 on the auxiliary sphere
            sigma = atan2(sinSigma, cosSigma)

            // Coincident points give sinSigma 0, so sinAlpha is forced to 0 to avoid 0/0, and
            // sigma 0 then gives a distance of 0.
            sinAlpha = if (sinSigma == 0.0) 0.0 else cosU1cosU2 * sinLamda / sinSigma
            cosSqAlpha = 1.0 - sinAlpha * sinAlpha
            // both points on the equator
            cos2SigmaM = if (cosSqAlpha == 0.0) 0.0 else cosSigma - 2.0 * sinU1sinU2 / cosSqAlpha

            // For a path along the equator cosSqAlpha is 1, so uSquared is about 0.00674 and A
            // about 1.00168.
            val uSquared = cosSqAlpha * secondEccentricitySquared
            A = 1 + uSquared / 16384.0 * (4096.0 + uSquared * (-768.0 + uSquared * (320.0 - 175.0 * uSquared)))
            val B = uSquared / 1024.0 * (256.0 + uSquared * (-128.0 + uSquared * (74.0 - 47.0 * uSquared)))
            C = flattening / 16.0 * cosSqAlpha * (4.0 + flattening * (4.0 - 3.0 * cosSqAlpha))
            val cos2SigmaMSq = cos2SigmaM * cos2SigmaM
            deltaSigma = B * sinSigma * (cos2SigmaM + B / 4.0 * (cosSigma * (-1.0 + 2.0 * cos2SigmaMSq) -
                    B / 6.0 * cos2SigmaM * (-3.0 + 4.0 * sinSigma * sinSigma) * (-3.0 + 4.0 * cos2SigmaMSq)))

            // The x, y, sinLamda and cosLamda used for the bearings below come from this pass, not
            // from the updated Lamda.
            lambda0 = Lamda
            Lamda =
                    geographicalLocationDiff + (1 - C) * flattening * sinAlpha * (sigma + C *
                    sinSigma * (cos2SigmaM + C * cosSigma *
                    (-1 + 2 * cos2SigmaM * cos2SigmaM)))
            // a NaN change keeps iterating up to the limit
        } while (!(Math.abs((Lamda - lambda0) / Lamda) < 1e-12) && count < 20)

        // Results are narrowed to Float, and near 10 000 km adjacent Float values are 1 m apart.
        val bearingDistance = LocationBearingDistance()

        // in metres
        bearingDistance.distance = (b * A * (sigma - deltaSigma)).toFloat()

        // atan2 gives bearings from -180 to 180 degrees, not 0 to 360.
        bearingDistance.initialBearing = atan2(x, y).toFloat() * (180.0f / Math.PI.toFloat())
        bearingDistance.finalBearing = atan2(cosU1 * sinLamda, -sinU1 * cosU2 + cosU1 * sinU2 * cosLamda).toFloat() * (180.0f / Math.PI.toFloat())

        // The stored locations are the radian values, not the degrees passed in.
        bearingDistance.lat1 = latitude1Rad
        bearingDistance.lng1 = longitude1Rad

        bearingDistance.lat2 = latitude2Rad
        bearingDistance.lng2 = longitude2Rad

        return bearingDistance
    }

    /**
     * Distance in metres, bearings in degrees and the two locations in radians.
     */
    class LocationBearingDistance() {
        var distance: Float = 0.0f
        var finalBearing: Float = 0.0f
        var initialBearing: Float = 0.0f

        // in radians
        var lat1: Double = 0.0
        var lng1: Double = 0.0
        var lat2: Double = 0.0
        var lng2: Double = 0.0

    }

}
