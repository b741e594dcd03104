/*
 * Adds a nullable remoteId TEXT column to the POI table when it is missing, then runs the optional
 * block. Checking the column first means the migration can run again without error.
 */
package info.obvobex.driverapp.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class SupportForRemoteIdInPoisMigration(
    from: Int,
    to: Int,
    private val poiTableName: String,
    private val block: ((SupportSQLiteDatabase) -> Unit)? = null
) : Migration(from, to) {

    override fun migrate(database: SupportSQLiteDatabase) {
        migratePoiTable(database)
        block?.invoke(database)
    }

    private fun migratePoiTable(database: SupportSQLiteDatabase) {
        val cursor = database.query("SELECT * FROM $poiTableName LIMIT 1")
        if (cursor != null) {
            // getColumnIndex returns -1 when the column is absent. After the ALTER, existing rows
            // hold NULL in remoteId.
            if (cursor.getColumnIndex("remoteId") == -1) { // Need to migrate?
                database.execSQL(
                    // need a nullable string to keep old entries with null value
                    "ALTER TABLE $poiTableName ADD COLUMN `remoteId` TEXT"
                )
            }
            cursor.close()
        }
    }
}
