/*
 * Represents one route stop with an id, a name and an optional sequence. It is parceled as a long,
 * a string and a presence marker, followed by the sequence when one is set. Route embeds these
 * records inline in its own parcel.
 */
package info.obvobex.driverapp.models

import android.os.Parcel
import android.os.Parcelable

data class RoutePoi(
    val id: Long,
    val name: String,
    val seq: Int? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id);
        parcel.writeString(name);
        // A null seq writes only the 0 marker, so readers must not expect a following Int.
        if (seq == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(seq)
        }
    }

    companion object CREATOR : Parcelable.Creator<RoutePoi> {
        override fun createFromParcel(parcel: Parcel): RoutePoi {
            return RoutePoi(
                parcel.readLong(),
                parcel.readString()!!,
                if (parcel.readInt() == 0) null else parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<RoutePoi?> {
            return arrayOfNulls(size)
        }
    }
}
