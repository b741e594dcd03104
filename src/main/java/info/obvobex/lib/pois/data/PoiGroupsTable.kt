/*
 * Table and column names of the place groups table, so that queries share one spelling.
 */
package info.obvobex.lib.pois.data

object PoiGroupsTable {
    const val TABLE_POI_GROUPS = "poi_groups"
    const val COLUMN_ID = "local_id"
    const val COLUMN_SERVER_ID = "server_id"
    const val COLUMN_NAME = "name"
    const val COLUMN_COLOR = "color"
    const val COLUMN_SYNC_STATUS = "status"
    const val COLUMN_EVENT_ID = "event_id"
}
