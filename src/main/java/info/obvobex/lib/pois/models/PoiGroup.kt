/*
 * Carries a place group through a Parcel, such as an Intent extra. The fields are written and read
 * back in the same order.
 */
package info.obvobex.lib.pois.models

import android.os.Parcel
import android.os.Parcelable
import info.obvobex.lib.pois.interfaces.LibraryPoiGroup

/**
 * A group of places; subclasses may keep the values themselves by overriding them.
 */
open class PoiGroup(
    override open var localId: Long,
    override open var serverId: Long?,
    override open var name: String,
    override open var color: String,
) : LibraryPoiGroup, Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(localId)
        // writeValue keeps a null server id, which writeLong cannot.
        parcel.writeValue(serverId)
        parcel.writeString(name)
        parcel.writeString(color)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<PoiGroup> {
        /**
         * Always builds a base PoiGroup, so a parcelled subclass comes back with only these four
         * values.
         */
        override fun createFromParcel(parcel: Parcel) = PoiGroup(
            parcel.readLong(),
            parcel.readValue(Long::class.java.classLoader) as Long?,
            parcel.readString()!!,
            parcel.readString()!!,
        )

        override fun newArray(size: Int) = arrayOfNulls<PoiGroup>(size)
    }
}
