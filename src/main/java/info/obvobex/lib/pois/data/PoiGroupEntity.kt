/*
 * Defines the Room row for a POI group and lets it be passed between Android components as a
 * Parcelable. writeToParcel and CREATOR.createFromParcel must handle the fields in the same fixed
 * order. Each nullable Long is preceded by an Int flag: 0 means absent, 1 means a Long follows.
 * The sync status travels as its enum name.
 */
package info.obvobex.lib.pois.data

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import info.obvobex.lib.pois.interfaces.LibraryPoiGroup

/**
 * localId defaults to 0, so Room treats the key as unset and generates one on insert.
 */
@Entity(tableName = PoiGroupsTable.TABLE_POI_GROUPS)
data class PoiGroupEntity(@PrimaryKey(autoGenerate = true) @ColumnInfo(name = PoiGroupsTable.COLUMN_ID) override val localId : Long = 0,
                          @ColumnInfo(name = PoiGroupsTable.COLUMN_SERVER_ID) override var serverId : Long?,
                          @ColumnInfo(name = PoiGroupsTable.COLUMN_NAME) override var name : String,
                          @ColumnInfo(name = PoiGroupsTable.COLUMN_COLOR) override var color : String,
                          @ColumnInfo(name = PoiGroupsTable.COLUMN_SYNC_STATUS) var status : SyncStatus = SyncStatus.SYNCED,
                          @ColumnInfo(name = PoiGroupsTable.COLUMN_EVENT_ID) val eventId : Long?) : Parcelable,
                                                                                                    LibraryPoiGroup {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(localId)
        // With flag 0 nothing else is written, so the reader must check the flag before it reads a
        // Long.
        if(serverId == null) out.writeInt(0)
        else {
            out.writeInt(1)
            out.writeLong(serverId!!)
        }
        out.writeString(name)
        out.writeString(color)
        // The constant's name is written, not its Int value, so createFromParcel's valueOf throws
        // if the name matches no constant.
        out.writeString(status.name)
        if(eventId == null) out.writeInt(0)
        else {
            out.writeInt(1)
            out.writeLong(eventId)
        }
    }

    companion object CREATOR : Parcelable.Creator<PoiGroupEntity> {

        /**
         * Reads mirror writeToParcel in order: localId, serverId flag and value, name, color,
         * status name, eventId flag and value. Any mismatch shifts every later read.
         */
        override fun createFromParcel(parcel: Parcel): PoiGroupEntity {
            val localId = parcel.readLong()
            var serverId : Long? = null
            val serverIdFlag = parcel.readInt()
            if(serverIdFlag != 0) serverId = parcel.readLong()

            // name and color are non-null properties, so a null string in the parcel throws here
            // rather than producing a group.
            val name = parcel.readString()!!
            val color = parcel.readString()!!

            val status = SyncStatus.valueOf(parcel.readString()!!)

            var eventId : Long? = null
            val eventIdFlag = parcel.readInt()
            if(eventIdFlag != 0) eventId = parcel.readLong()

            return PoiGroupEntity(localId, serverId, name, color, status, eventId)
        }

        override fun newArray(size: Int): Array<PoiGroupEntity?> {
            return arrayOfNulls(size)
        }
    }
}
