/*
 * Declares the Room database for the app: its entity tables, the converters Room uses to store
 * their fields, and one DAO accessor per table group. getInstance lazily builds a single
 * process-wide instance from the application context, registers the chain of schema migrations
 * from 1 up to 10 and a SyncStatusConverter instance, and hands back the cached object on later
 * calls. Each migration receives the open SupportSQLiteDatabase and changes it with raw SQL. Many
 * of them wrap each statement in its own try/catch, so a column or table that already exists does
 * not stop the rest of the upgrade. The private transaction helper is shared by the 6→7 step and
 * by migrateColumnsToCompletedForm, which the 4→5 step calls.
 */
package info.obvobex.driverapp.data

import android.content.Context
import android.database.sqlite.SQLiteException
import android.util.Log

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import com.bugsnag.android.Bugsnag
import com.google.android.gms.maps.model.LatLng

import info.obvobex.driverapp.models.State
import info.obvobex.formslib.data.ComposedPictureResponse
import info.obvobex.formslib.data.Form
import info.obvobex.lib.jobs.db.FormIdsConverter
import info.obvobex.lib.jobs.db.LatestLocationConverter
import info.obvobex.lib.jobs.db.LocalDateConverter
import info.obvobex.lib.jobs.db.LocalDateTimeConverter
import info.obvobex.lib.pois.data.PoiEntity
import info.obvobex.lib.pois.data.PoiGroupDao
import info.obvobex.lib.pois.data.PoiGroupEntity
import info.obvobex.lib.pois.data.PoiImageEntity
import info.obvobex.lib.pois.data.SyncStatusConverter
import info.obvobex.lib.pois.utils.PoiUtils
import info.obvobex.lib.refuels.data.RefuelsDao
import info.obvobex.lib.refuels.models.Refuel

/**
 * Declaring the Room database
 *
 * Update this class every time we add/remove an entity, remember to update the database version
 *
 * To migrate the db to a new version, add a MIGRATION_${current}_${migrated} and add it to the migrations.
 *
 * */
@Database(
    entities = [
        // Poi
        PoiEntity::class,
        PoiGroupEntity::class,
        PoiImageEntity::class,
        // Refuel
        Refuel::class,
        // Job
        JobEntity::class,
        JobStatusEntity::class,
        HistoryEvent::class,
        // Form
        Form::class,
        CompletedForm::class,
        PendingForm::class,
        // State
        State::class,
        // Users
        UserEntity::class,
        // Job types
        JobTypeEntity::class,
        // Composed picture
        ComposedPictureResponse::class
    ],
    version = 10,
    exportSchema = false
)
/**
 * Room applies these converter classes to fields of every listed entity; SyncStatusConverter is
 * also registered as an instance on the builder in getInstance.
 */
@TypeConverters(
    FormIdsConverter::class,
    LocalDateConverter::class,
    LocalDateTimeConverter::class,
    LongArrayListConverter::class,
    LatestLocationConverter::class,
    SyncStatusConverter::class
)
/**
 * Abstract because Room generates the concrete subclass, including the bodies of the DAO accessors
 * below.
 */
abstract class AppDb : RoomDatabase() {

    /**
     * Each accessor returns the Room-generated implementation of that DAO, backed by the instance
     * from getInstance.
     */
    abstract fun poiDao(): PoiDao
    abstract fun poiGroupDao(): PoiGroupDao
    abstract fun poiImageDao(): PoiImageDao
    abstract fun refuelsDao(): RefuelsDao
    abstract fun jobsDao(): JobsDao
    abstract fun jobStatusesDao(): JobStatusesDao
    abstract fun historyEventDao(): HistoryEventDao
    abstract fun formDao(): FormDao
    abstract fun completedFormDao(): CompletedFormDao
    abstract fun pendingFormDao(): PendingFormDao
    abstract fun statesDao(): StatesDao
    abstract fun usersDao(): UsersDao
    abstract fun jobTypeDao(): JobTypeDao
    abstract fun composedPictureResponseDao(): ComposedPictureResponseDao

    companion object {

        /**
         * Used only as the monitor for the synchronized block in getInstance.
         */
        private val initLock = true

        /**
         * File name Room opens in the app's database directory; a different name would make Room
         * open a separate, empty database file.
         */
        private const val DATABASE_NAME = "driverapp.db"

        /**
         * Volatile so that a write made inside the lock is seen by threads that read the field on
         * the unlocked fast path.
         */
        @Volatile
        private var instance: AppDb? = null

        /**
         * Builds from context.applicationContext so the database never keeps an Activity alive.
         * The `instance ?:` check skips the lock once the field is set; the value of that
         * expression is discarded and the field is read again on return.
         */
        fun getInstance(context: Context): AppDb {
            instance ?: synchronized(initLock) {
                // Room chains these steps in order, so a device on version 3 runs 3→4 up to 9→10.
                // Leaving out a step breaks the upgrade from every version below it.
                // Re-checked under the lock, so a second caller does not build a second database.
                if (instance == null) instance =
                    Room.databaseBuilder(
                        context.applicationContext,
                        AppDb::class.java,
                        DATABASE_NAME
                    )
                        .addMigrations(
                            MIGRATION_1_2,
                            MIGRATION_2_3,
                            MIGRATION_3_4,
                            MIGRATION_4_5,
                            MIGRATION_5_6,
                            MIGRATION_6_7,
                            MIGRATION_7_8,
                            MIGRATION_8_9,
                            MIGRATION_9_10
                        )
                        .addTypeConverter(SyncStatusConverter())
                        .build()
            }
            // By this point the field has been set, either by an earlier call or by the block
            // above; if build() throws, the exception leaves before this line.
            return instance!!
        }

        /**
         * First step from version 1: it creates Poi, PoiGroup and Refuel with IF NOT EXISTS, so
         * tables already on disk are left with their old columns.
         */
        private val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `Poi` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `radius` REAL NOT NULL, `isRound` INTEGER NOT NULL, `groupID` INTEGER NOT NULL, `corners` TEXT NOT NULL, `southWestLatitude` REAL NOT NULL, `southWestLongitude` REAL NOT NULL, `northEastLatitude` REAL NOT NULL, `northEastLongitude` REAL NOT NULL, PRIMARY KEY(`id`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS `PoiGroup` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `color` TEXT NOT NULL, PRIMARY KEY(`id`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS `Refuel` (`id` INTEGER NOT NULL, `vehicle_id` INTEGER NOT NULL, `vehicle_name` TEXT NOT NULL, `licensePlate` TEXT NOT NULL, `total` REAL NOT NULL, `liters` REAL NOT NULL, `poi_id` INTEGER NOT NULL, `gasStationName` TEXT NOT NULL, `fuelType` TEXT NOT NULL, `receiptId` TEXT NOT NULL, `odometer` TEXT NOT NULL, `notes` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `app` TEXT NOT NULL, `eventId` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            }
        }

        private val MIGRATION_2_3: Migration = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // recreate the Poi table with the new "area" column
                db.execSQL("DROP TABLE `Poi`")
                db.execSQL("CREATE TABLE IF NOT EXISTS `Poi` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `radius` REAL NOT NULL, `isRound` INTEGER NOT NULL, `groupID` INTEGER NOT NULL, `corners` TEXT NOT NULL, `area` REAL NOT NULL, `southWestLatitude` REAL NOT NULL, `southWestLongitude` REAL NOT NULL, `northEastLatitude` REAL NOT NULL, `northEastLongitude` REAL NOT NULL, PRIMARY KEY(`id`))")
                // Adds the State table, with vehicleCount stored as an integer.
                db.execSQL("CREATE TABLE IF NOT EXISTS `State` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `color` TEXT NOT NULL, `vehicleCount` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            }
        }

        private val MIGRATION_3_4 = SupportForLocalPoisAndPoiGroupsMigration(3, 4, "Poi", "PoiGroup")

        /**
         * The block creates Job, keyed by an autoincrement localId with a nullable server id, and
         * JobStatus, then adds any CompletedForm columns that are missing.
         */
        private val MIGRATION_4_5 =
            SupportForRemoteIdInPoisMigration(4, 5, "Poi") { db: SupportSQLiteDatabase ->
                db.execSQL("CREATE TABLE IF NOT EXISTS `Job` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` INTEGER, `clientId` INTEGER NOT NULL, `creationDateTime` INTEGER, `objective` TEXT NOT NULL, `description` TEXT, `createdBy` INTEGER NOT NULL, `status` INTEGER NOT NULL, `assignedUserId` INTEGER, `startDay` TEXT, `startDateTime` INTEGER, `endDateTime` INTEGER, `poiId` INTEGER, `localPoiId` INTEGER, `address` TEXT, `phoneNumber` TEXT, `formIds` TEXT, `closedDateTime` INTEGER, `lastStatusChangeDate` INTEGER, `latestLocation` TEXT, `pendingUpdate` INTEGER NOT NULL, `historyEventId` INTEGER NOT NULL, `recurrenceFrequency` INTEGER, `recurrenceInterval` INTEGER, `recurrenceEndDate` INTEGER)")
                // SQLite treats NULLs as distinct in a unique index, so many local-only jobs with
                // a null id can coexist, but two rows with the same server id cannot.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Job_id` ON `Job` (`id`)")
                db.execSQL("CREATE TABLE IF NOT EXISTS `JobStatus` (`id` INTEGER NOT NULL, `clientId` INTEGER NOT NULL, `name` TEXT NOT NULL, `color` TEXT NOT NULL, `workflowRole` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                // Each CompletedForm column is checked before it is added, so columns already
                // present are skipped.
                migrateColumnsToCompletedForm(db)
            }

        private val MIGRATION_5_6: Migration = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // migrate POIs from rectangle to the new bounds
                val cursor = db.query("SELECT * FROM Poi WHERE isRound = 0")
                if (cursor != null) {
                    val localIdIndex = cursor.getColumnIndex("localId")
                    val latitudeIndex = cursor.getColumnIndex("latitude")
                    val longitudeIndex = cursor.getColumnIndex("longitude")
                    val cornersIndex = cursor.getColumnIndex("corners")

                    while (cursor.moveToNext()) {
                        val localId = cursor.getLong(localIdIndex)
                        val latitude = cursor.getDouble(latitudeIndex)
                        val longitude = cursor.getDouble(longitudeIndex)
                        val corners = cursor.getString(cornersIndex)
                        // Bounds come from the centre point, a radius of 0.0 and the stored
                        // corners string; the resulting southwest and northeast points go back
                        // into the four bound columns of the same row.
                        val bounds = PoiUtils.generateLatLngBounds(
                            LatLng(latitude, longitude),
                            0.0,
                            corners,
                            false
                        )
                        // The doubles are concatenated as text into the UPDATE, and the row is
                        // matched on localId.
                        db.execSQL(
                            "UPDATE Poi SET " +
                                    "southWestLatitude = " + bounds.southwest.latitude + ", " +
                                    "southWestLongitude = " + bounds.southwest.longitude + ", " +
                                    "northEastLatitude = " + bounds.northeast.latitude + ", " +
                                    "northEastLongitude = " + bounds.northeast.longitude + " " +
                                    "WHERE localId = " + localId
                        )
                    }
                    cursor.close()
                }

                // Each ALTER has its own try, so a failure only prints a stack trace and the next
                // column is still attempted. For example, a database created by the 4→5 step
                // already has latestLocation and the three recurrence columns, so SQLite reports a
                // duplicate column and all four ALTERs are caught.
                try {
                    db.execSQL("ALTER TABLE Job ADD COLUMN latestLocation TEXT")
                } catch (e: SQLiteException) {
                    e.printStackTrace()
                }

                try {
                    db.execSQL("ALTER TABLE Job ADD COLUMN recurrenceFrequency INTEGER")
                } catch (e: SQLiteException) {
                    e.printStackTrace()
                }

                try {
                    db.execSQL("ALTER TABLE Job ADD COLUMN recurrenceInterval INTEGER")
                } catch (e: SQLiteException) {
                    e.printStackTrace()
                }

                try {
                    db.execSQL("ALTER TABLE Job ADD COLUMN recurrenceEndDate INTEGER")
                } catch (e: SQLiteException) {
                    e.printStackTrace()
                }
            }
        }

        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // rebuild the "JobStatus" table without "clientId" and with an "index" column
                val cursor = db.query("SELECT * FROM JobStatus LIMIT 1")
                if (cursor != null) {
                    // LIMIT 1 still gives column names when the table is empty. A table without
                    // clientId but with index is treated as already rebuilt: it is only logged and
                    // not copied a second time.
                    if (cursor.getColumnIndex("clientId") == -1 && cursor.getColumnIndex("index") != -1) {
                        Log.e(
                            "Room Migration",
                            "Room migration $startVersion -> $endVersion was run more then once"
                        )
                    } else {
                        // The create, copy, drop and rename run through the helper below, so a
                        // failure midway rolls back instead of leaving JobStatus dropped.
                        db.transaction {
                            it.execSQL(
                                "CREATE TABLE IF NOT EXISTS `JobStatus_Aux` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `color` TEXT NOT NULL, `workflowRole` INTEGER NOT NULL, " +
                                        "`index` INTEGER NOT NULL DEFAULT -1, PRIMARY KEY(`id`))"
                            )
                            // clientId is not copied, and every copied row gets the column default
                            // of -1 for index.
                            it.execSQL("INSERT INTO JobStatus_Aux (id, name, color, workflowRole) SELECT id, name, color, workflowRole FROM JobStatus")
                            it.execSQL("DROP TABLE JobStatus")
                            // After the rename, the new table has the JobStatus name that the old
                            // one had.
                            it.execSQL("ALTER TABLE JobStatus_Aux RENAME TO JobStatus")
                        }
                    }
                    cursor.close()
                }

                // Unlike the ALTERs above, a failure here is logged with its message and sent to
                // Bugsnag; the upgrade still goes on.
                try {
                    db.execSQL("ALTER TABLE Job ADD COLUMN recurrenceExceptions TEXT")
                } catch (e: SQLiteException) {
                    Log.e(
                        "Room migration",
                        "Migrating $startVersion -> $endVersion. Exception while adding recurrenceExceptions column to Job table. -> ${e.message}"
                    )
                    Bugsnag.notify(e)
                }
            }
        }

        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite accepts a NOT NULL column in ALTER TABLE only with a non-null default.
                // Existing rows therefore get contact '', useAsAddress 1 and status 0, while
                // remoteId and eventId stay NULL.
                try {
                    db.execSQL("ALTER TABLE Poi ADD COLUMN contact TEXT NOT NULL DEFAULT ''")
                } catch (e: SQLiteException) {
                    e.printStackTrace()
                }

                try {
                    db.execSQL("ALTER TABLE Poi ADD COLUMN useAsAddress INTEGER NOT NULL DEFAULT 1")
                } catch (e: SQLiteException) {
                    e.printStackTrace()
                }

                try {
                    db.execSQL("ALTER TABLE Poi ADD COLUMN status INTEGER NOT NULL DEFAULT 0")
                } catch (e: SQLiteException) {
                    e.printStackTrace()
                }

                try {
                    db.execSQL("ALTER TABLE Poi ADD COLUMN remoteId TEXT")
                } catch (e: SQLiteException) {
                    e.printStackTrace()
                }

                try {
                    db.execSQL("ALTER TABLE Poi ADD COLUMN eventId INTEGER")
                } catch (e: SQLiteException) {
                    e.printStackTrace()
                }

                try {
                    // The same status default of 0 is added to PoiGroup, with each statement
                    // caught separately as for Poi.
                    db.execSQL("ALTER TABLE PoiGroup ADD COLUMN status INTEGER NOT NULL DEFAULT 0")
                } catch (e: SQLiteException) {
                    e.printStackTrace()
                }

                try {
                    db.execSQL("ALTER TABLE PoiGroup ADD COLUMN eventId INTEGER")
                } catch (e: SQLiteException) {
                    e.printStackTrace()
                }
            }
        }

        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Both contact columns are nullable, so existing jobs get NULL. Each failure is
                // logged with the version pair and reported to Bugsnag.
                try {
                    db.execSQL("ALTER TABLE Job ADD COLUMN contactName TEXT")
                } catch (e: SQLiteException) {
                    Log.e(
                        "Room migration",
                        "Migrating $startVersion -> $endVersion. Exception while adding contactName column to Job table. -> ${e.message}"
                    )
                    Bugsnag.notify(e)
                }

                try {
                    db.execSQL("ALTER TABLE Job ADD COLUMN contactEmail TEXT")
                } catch (e: SQLiteException) {
                    Log.e(
                        "Room migration",
                        "Migrating $startVersion -> $endVersion. Exception while adding contactEmail column to Job table. -> ${e.message}"
                    )
                    Bugsnag.notify(e)
                }

                try {
                    // With IF NOT EXISTS, an existing PendingForm table is kept as it is, even if
                    // its columns differ from this definition.
                    db.execSQL("CREATE TABLE IF NOT EXISTS `PendingForm` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `responseId` INTEGER NOT NULL, `formId` INTEGER NOT NULL, `formTitle` TEXT NOT NULL, `currentPage` INTEGER NOT NULL, `responses` TEXT NOT NULL, `localJobId` INTEGER, `customEventGUID` TEXT, `timestamp` INTEGER NOT NULL, `completed` INTEGER NOT NULL, `readyToSend` INTEGER NOT NULL)")
                } catch (e: SQLiteException) {
                    // The catch logs a fixed message without the exception, and the step continues
                    // with UserEntity.
                    Log.e("MIGRATION_8_9", "create PendingForm skipped")
                }

                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS `UserEntity` (`id` INTEGER NOT NULL, `name` TEXT, `username` TEXT, `email` TEXT, `pictureUrl` TEXT, `phone` TEXT, `mobile` TEXT, `groupIds` TEXT, PRIMARY KEY(`id`))")
                } catch (e: SQLiteException) {
                    Log.e("MIGRATION_8_9", "create UserEntity skipped")
                }
            }
        }

        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                try {
                    // Existing jobs get NULL for jobTypeId, which fits the nullable column.
                    db.execSQL("ALTER TABLE Job ADD COLUMN jobTypeId INTEGER DEFAULT NULL")
                } catch (e: SQLiteException) {
                    Log.e("MIGRATION_9_10", "add column jobTypeId to Job skipped.")
                }

                try {
                    // New table for job types, keyed by the server id, with no autoincrement.
                    db.execSQL("CREATE TABLE IF NOT EXISTS `JobTypeEntity` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`id`))")
                } catch (e: SQLiteException) {
                    Log.e("MIGRATION_9_10", "create table JobTypeEntity skipped.")
                }
            }
        }

        /**
         * Commits only when block returns normally. If block throws, endTransaction runs without
         * setTransactionSuccessful, so the changes roll back and the exception propagates. Being
         * inline, the lambda is expanded at each call site.
         */
        private inline fun SupportSQLiteDatabase.transaction(block: (SupportSQLiteDatabase) -> Unit) {
            beginTransaction()
            try {
                block(this)
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }

        /**
         * Adds the "type", "jobId", "localJobId", "poiServerId" and "poiLocalId" columns
         * to the CompletedForm table when they are missing.
         * */
        internal fun migrateColumnsToCompletedForm(db: SupportSQLiteDatabase) {
            // LIMIT 0 returns no rows, but the cursor still carries the table's column names,
            // which is all the checks below read.
            val cursor = db.query("SELECT * FROM CompletedForm LIMIT 0")
            if (cursor != null) {
                // All the needed ALTERs commit together. For example, a table that already has
                // type and jobId gets only localJobId, poiServerId and poiLocalId. Existing rows
                // get 1 for type and NULL for the other columns.
                db.transaction {
                    if (cursor.getColumnIndex("type") == -1)
                        it.execSQL("ALTER TABLE CompletedForm ADD COLUMN type INTEGER NOT NULL DEFAULT 1")
                    if (cursor.getColumnIndex("jobId") == -1)
                        it.execSQL("ALTER TABLE CompletedForm ADD COLUMN jobId INTEGER")
                    if (cursor.getColumnIndex("localJobId") == -1)
                        it.execSQL("ALTER TABLE CompletedForm ADD COLUMN localJobId INTEGER")
                    if (cursor.getColumnIndex("poiServerId") == -1)
                        it.execSQL("ALTER TABLE CompletedForm ADD COLUMN poiServerId INTEGER")
                    if (cursor.getColumnIndex("poiLocalId") == -1)
                        it.execSQL("ALTER TABLE CompletedForm ADD COLUMN poiLocalId INTEGER")
                }
                // The column checks were read from this cursor while it was open, so it is closed
                // only after the transaction.
                cursor.close()
            }
        }
    }
}
