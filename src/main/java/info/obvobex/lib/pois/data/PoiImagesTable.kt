/*
 * Table and column names of the place pictures table. Unlike the groups table, these column names
 * use camel case.
 */
package info.obvobex.lib.pois.data

object PoiImagesTable {
    const val TABLE_POI_IMAGES = "poi_images"
    const val COLUMN_ID = "localId"
    const val COLUMN_SERVER_ID = "serverID"
    const val COLUMN_URI = "uri"
    const val COLUMN_LOCAL_POI_ID = "localPoiId"
    const val COLUMN_POI_ID = "poiId"
    const val COLUMN_SYNC_STATUS = "status"
    const val COLUMN_IS_REMOVED = "isRemoved"
}
