/*
 * Defines the Room row for an image attached to a POI, tied to it by localPoiId and poiId. It is
 * parcelled by hand the same way as the group entity, with an Int flag before the nullable
 * serverID. isRemoved is stored as a column and parcelled as an Int.
 */
package info.obvobex.lib.pois.data

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = PoiImagesTable.TABLE_POI_IMAGES)
data class PoiImageEntity(@PrimaryKey(autoGenerate = true)
                          @ColumnInfo(name = PoiImagesTable.COLUMN_ID) var localId : Long = 0,
                          @ColumnInfo(name = PoiImagesTable.COLUMN_SERVER_ID) var serverID : Long? = null,
                          @ColumnInfo(name = PoiImagesTable.COLUMN_URI) var uri : String,
                          @ColumnInfo(name = PoiImagesTable.COLUMN_LOCAL_POI_ID) var localPoiId : Long = 0,
                          @ColumnInfo(name = PoiImagesTable.COLUMN_POI_ID) var poiId : Long = 0,
                          @ColumnInfo(name = PoiImagesTable.COLUMN_SYNC_STATUS) var status : SyncStatus = SyncStatus.SYNCED,
                          @ColumnInfo(name = PoiImagesTable.COLUMN_IS_REMOVED) var isRemoved : Boolean = false) : Parcelable {

    // Read by PoiImageDao.getPoiImagesNotSynced: an image is "updated" until it is synced.
    var imageUpdated: Boolean = false
        get() = status != SyncStatus.SYNCED

    /**
     * Field order here is localId, serverID flag and value, uri, localPoiId, poiId, status name,
     * isRemoved. createFromParcel reads them back in exactly this order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(localId)
        if(serverID == null) out.writeInt(0)
        else {
            out.writeInt(1)
            out.writeLong(serverID!!)
        }
        out.writeString(uri)
        out.writeLong(localPoiId)
        out.writeLong(poiId)
        out.writeString(status.name)
        // The reader treats any nonzero Int as true, so 1 and 0 round-trip to true and false.
        out.writeInt(if(isRemoved) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PoiImageEntity> {
        override fun createFromParcel(parcel: Parcel): PoiImageEntity {
            val localId = parcel.readLong()
            var serverId: Long? = null
            val serverIdFlag = parcel.readInt()
            if(serverIdFlag != 0) serverId = parcel.readLong()
            // uri is read as nullable and only asserted at construction, so a null uri throws
            // there.
            val uri = parcel.readString()
            val localPoiId = parcel.readLong()
            val poiId = parcel.readLong()

            // Unlike SyncStatusConverter, which falls back to UNKNOWN, valueOf throws for an
            // unrecognised name.
            val status = SyncStatus.valueOf(parcel.readString()!!)

            val isRemoved = parcel.readInt() != 0

            return PoiImageEntity(localId, serverId, uri!!, localPoiId, poiId, status, isRemoved)
        }

        /**
         * Returns a typed array whose slots all start as null.
         */
        override fun newArray(size: Int): Array<PoiImageEntity?> {
            return arrayOfNulls(size)
        }
    }
}
