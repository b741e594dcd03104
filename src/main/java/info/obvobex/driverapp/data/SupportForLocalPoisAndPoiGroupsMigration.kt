/*
 * Rebuilds the POI and POI-group tables so that each row gets an autoincrementing localId and the
 * old id moves to a nullable serverId. Each table is probed with a one-row query. If it has no
 * localId column, its rows are copied into an "_aux" table, the original is dropped, the copy is
 * renamed and a unique index on serverId is created, all in one transaction. The POI table is
 * migrated before the group table, and the optional block runs last. Running it again does
 * nothing, because localId is then present.
 */
package info.obvobex.driverapp.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Both table names are pasted as-is into the SQL text. The block lets a caller run further
 * statements after both rebuilds.
 */
class SupportForLocalPoisAndPoiGroupsMigration(
    from: Int,
    to: Int,
    private val poiTableName: String,
    private val poiGroupTableName: String,
    private val block: ((SupportSQLiteDatabase) -> Unit)? = null
) : Migration(from, to) {

    override fun migrate(database: SupportSQLiteDatabase) {
        migratePoiTable(database)
        migratePoiGroupTable(database)
        // The block runs last, so it sees both tables in their new shape.
        block?.invoke(database)
    }

    private fun migratePoiTable(database: SupportSQLiteDatabase) {
        // One row is enough, because the check only reads column metadata from the cursor.
        val cursor = database.query("SELECT * FROM $poiTableName LIMIT 1")
        if (cursor != null) cursor.use {
            if (cursor.getColumnIndex("localId") == -1) { // Need to migrate?
                val auxTableName = "${poiTableName}_aux"

                // localId is left out so that AUTOINCREMENT assigns it, and localGroupId is left
                // out so it stays null.
                val oldParams = "(serverId, name, latitude, longitude, radius, isRound, serverGroupId, corners, area, southWestLatitude, southWestLongitude, northEastLatitude, northEastLongitude)"

                database.transaction {
                    execSQL(
                        "CREATE TABLE IF NOT EXISTS $auxTableName (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,`serverId` INTEGER, `name` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `radius` REAL NOT NULL, `isRound` INTEGER NOT NULL, `localGroupId` INTEGER, `serverGroupId` INTEGER, `corners` TEXT NOT NULL, `area` REAL NOT NULL, `southWestLatitude` REAL NOT NULL, `southWestLongitude` REAL NOT NULL, `northEastLatitude` REAL NOT NULL, `northEastLongitude` REAL NOT NULL)"
                    )

                    // Old ids become server ids. For example, a row with id 42 and groupID 7 gets
                    // serverId 42, serverGroupId 7 and a fresh localId.
                    execSQL("INSERT INTO $auxTableName $oldParams SELECT id AS serverId, name, latitude, longitude, radius, isRound, groupID AS serverGroupId, corners, area, southWestLatitude, southWestLongitude, northEastLatitude, northEastLongitude FROM $poiTableName")

                    // The table is dropped before the rename, since the new name would otherwise
                    // clash.
                    execSQL("DROP TABLE $poiTableName")
                    execSQL("ALTER TABLE $auxTableName RENAME TO $poiTableName")

                    // The index name is fixed and does not follow poiTableName.
                    execSQL(
                        "CREATE UNIQUE INDEX IF NOT EXISTS `index_Poi_serverId` ON $poiTableName (`serverId`)"
                    )
                }
            }
        }
    }

    private fun migratePoiGroupTable(database: SupportSQLiteDatabase) {
        val cursor = database.query("SELECT * FROM $poiGroupTableName LIMIT 1")
        if (cursor != null) cursor.use {
            if (cursor.getColumnIndex("localId") == -1) { // Need to migrate?
                val auxTableName = "${poiGroupTableName}_aux"

                val oldParams = "(serverId, name, color)"

                database.transaction {
                    execSQL(
                        "CREATE TABLE IF NOT EXISTS $auxTableName (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,`serverId` INTEGER, `name` TEXT NOT NULL, `color` TEXT NOT NULL)"
                    )

                    // The old group id is kept as serverId, and each row gets a new localId.
                    execSQL("INSERT INTO $auxTableName $oldParams SELECT id AS serverId, name, color FROM $poiGroupTableName")

                    execSQL("DROP TABLE $poiGroupTableName")
                    execSQL("ALTER TABLE $auxTableName RENAME TO $poiGroupTableName")

                    execSQL(
                        "CREATE UNIQUE INDEX IF NOT EXISTS `index_PoiGroup_serverId` ON $poiGroupTableName (`serverId`)"
                    )
                }
            }
        }
    }
}
