/*
 * Maps a PoiImageEntity to a PoiImage by passing six of its fields positionally.
 */
package info.obvobex.driverapp.network

import info.obvobex.lib.pois.data.PoiImageEntity
import info.obvobex.lib.pois.models.PoiImage

internal fun PoiImageEntity.toPoiImage(): PoiImage {
	return PoiImage(localId, serverID, uri, localPoiId, poiId, isRemoved)
}
