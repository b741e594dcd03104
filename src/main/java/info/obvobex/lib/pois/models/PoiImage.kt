/*
 * Carries a place picture through a Parcel. createFromParcel reads the seven fields in the exact
 * order writeToParcel writes them, so both must change together.
 */
package info.obvobex.lib.pois.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A picture of a place: [localPoiId] is the place's local row, [poiId] and [poiServerId] its ids
 * as the editor knows them.
 */
data class PoiImage(
    val localId: Long = 0L,
    val serverID: Long? = null,
    val uri: String,
    val localPoiId: Long = 0L,
    val poiId: Long = 0L,
    val isRemoved: Boolean = false,
    val poiServerId: Long = -1L,
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(localId)
        // Written as a value so that a null server id survives the trip.
        parcel.writeValue(serverID)
        parcel.writeString(uri)
        parcel.writeLong(localPoiId)
        parcel.writeLong(poiId)
        // The flag is written as an int, 1 when removed, and read back as true for anything but 0.
        parcel.writeInt(if (isRemoved) 1 else 0)
        parcel.writeLong(poiServerId)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<PoiImage> {
        override fun createFromParcel(parcel: Parcel) = PoiImage(
            parcel.readLong(),
            parcel.readValue(Long::class.java.classLoader) as Long?,
            parcel.readString()!!,
            parcel.readLong(),
            parcel.readLong(),
            parcel.readInt() != 0,
            parcel.readLong(),
        )

        override fun newArray(size: Int) = arrayOfNulls<PoiImage>(size)
    }
}
