/*
 * Maps between the library's POI models and the stored entities, and computes the box each stored
 * POI is saved with. toPoiEntity picks the box from the shape, a circle when isRound and the
 * polygon otherwise, and writes its south-west and north-east corners into the entity. Both shapes
 * pad their box by about 100 m on every side, which gives the "within about 100 m" name check in
 * LibPoiRepository its reach. toLibPoi goes the other way and fills LibPoi's underscore fields.
 */
package info.obvobex.driverapp.data

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.SphericalUtil

import info.obvobex.driverapp.models.LibPoi
import info.obvobex.lib.pois.data.PoiEntity
import info.obvobex.lib.pois.data.PoiImageEntity
import info.obvobex.lib.pois.data.SyncStatus
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiImage

import kotlin.math.sqrt

/**
 * Copies every field and replaces only the status; LibPoiRepository passes PENDING.
 */
internal fun PoiImage.toPoiImageEntity(syncStatus: SyncStatus): PoiImageEntity {
    return PoiImageEntity(
        localId = localId,
        serverID = serverID,
        uri = uri,
        localPoiId = localPoiId,
        poiId = poiId,
        status = syncStatus,
        isRemoved = isRemoved,
    )
}

/**
 * A null contact is stored as "", so reading the POI back through toLibPoi yields "" rather than
 * null.
 */
internal fun Poi.toPoiEntity(
    syncStatus: SyncStatus,
    eventId: Long?,
): PoiEntity {
    val poiBounds = if (isRound) {
        circularBounds()
    } else polygonalBounds()

    return PoiEntity(
        localId = this.localId,
        serverId = this.serverId,
        name = this.name,
        latitude = this.latitude,
        longitude = this.longitude,
        radius = this.radius,
        isRound = this.isRound,
        localGroupId = this.localGroupId,
        serverGroupId = this.serverGroupId,
        corners = this.corners,
        area = this.area,
        remoteId = remoteId,
        contact = contact ?: "",
        useAsAddress = useAsAddress,
        status = syncStatus,
        southWestLatitude = poiBounds.southwest.latitude,
        southWestLongitude = poiBounds.southwest.longitude,
        northEastLatitude = poiBounds.northeast.latitude,
        northEastLongitude = poiBounds.northeast.longitude,
        eventId = eventId,
    )
}

private fun Poi.polygonalBounds(): LatLngBounds {
    // First builds the smallest box around all vertices.
    val verticesLatLng = generateVertices()
    return if (verticesLatLng.isNotEmpty()) {
        val listOfActualVertices = LatLngBounds.builder()
        verticesLatLng.forEach { latLng -> listOfActualVertices.include(latLng) }
        val bounds = listOfActualVertices.build()

        // Extend the vertices bounds by 100 m north/east and south/west
        LatLngBounds.builder()
            .include(
                SphericalUtil.computeOffset(
                    /* from = */ bounds.northeast,
                    /* distance = */ 100 * sqrt(2.0),
                    /* heading = */ 45.0,
                ),
            )
            .include(
                SphericalUtil.computeOffset(
                    /* from = */ bounds.southwest,
                    /* distance = */ 100 * sqrt(2.0),
                    /* heading = */ 225.0,
                ),
            ).build()
    } else {
        // With no vertices the POI is boxed as a circle around its centre, using its radius.
        circularBounds()
    }
}

fun Poi.circularBounds(): LatLngBounds {
    val bounds = LatLngBounds.builder()
    val circleCenterPosition = LatLng(
        latitude,
        longitude,
    )

    // Corners lie (radius + 100 m) × √2 from the centre on the diagonals, so the box reaches
    // radius + 100 m north, east, south and west. For radius 50 that is ~212 m, 150 m north and east.
    bounds
        .include(
            SphericalUtil.computeOffset(
                /* from = */ circleCenterPosition,
                /* distance = */ (radius + 100) * sqrt(2.0),
                /* heading = */ 45.0,
            ),
        )
        .include(
            SphericalUtil.computeOffset(
                /* from = */ circleCenterPosition,
                /* distance = */ (radius + 100) * sqrt(2.0),
                /* heading = */ 225.0,
            ),
        )
    return bounds.build()
}

/**
 * isRound becomes 1 or 0 in _isRound. The other fields are copied as they are, including a contact
 * that was stored as "" in place of null.
 */
fun PoiEntity.toLibPoi(): LibPoi {
    return LibPoi(
        localId = this.localId,
        serverId = this.serverId,
        name = this.name,
        latitude = this.latitude,
        longitude = this.longitude,
        radius = this.radius,
        _isRound = if (this.isRound) 1 else 0,
        localGroupId = this.localGroupId,
        serverGroupId = this.serverGroupId,
        corners = this.corners,
        area = this.area,
        remoteId = this.remoteId,
        _contact = this.contact,
        _useAsAddress = this.useAsAddress
    )
}
