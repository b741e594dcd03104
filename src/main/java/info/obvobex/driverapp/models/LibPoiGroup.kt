/*
 * Makes a library PoiGroup parcelable by overriding its four properties and writing them in a
 * fixed order: local id, a presence marker plus the server id when set, then name and color.
 * createFromParcel reads them back in that order.
 */
package info.obvobex.driverapp.models

import android.os.Parcel
import android.os.Parcelable
import info.obvobex.lib.pois.models.PoiGroup

class LibPoiGroup(
    override var localId: Long,
    override var serverId: Long?,
    override var name: String,
    override var color: String
): PoiGroup(localId, serverId, name, color), Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(localId)
        if (serverId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The !! is needed because serverId is an overridable var, so the null check above
            // cannot smart-cast it.
            parcel.writeLong(serverId!!)
        }
        parcel.writeString(name)
        parcel.writeString(color)
    }

    companion object CREATOR : Parcelable.Creator<LibPoiGroup> {
        override fun createFromParcel(parcel: Parcel): LibPoiGroup {
            // Name and color are rebuilt as non-null, so a null string in the parcel makes !!
            // throw.
            return LibPoiGroup(
                parcel.readLong(),
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<LibPoiGroup?> {
            return arrayOfNulls(size)
        }
    }
}
