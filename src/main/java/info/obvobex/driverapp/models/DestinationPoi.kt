/*
 * Carries a destination point's id and name between Android components. writeToParcel writes them
 * to a Parcel and createFromParcel reads them back in the same long-then-string order.
 */
package info.obvobex.driverapp.models

import android.os.Parcel
import android.os.Parcelable

data class DestinationPoi(
    var id: Long,
    var name: String
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id);
        parcel.writeString(name);
    }

    companion object CREATOR : Parcelable.Creator<DestinationPoi> {
        override fun createFromParcel(parcel: Parcel): DestinationPoi {
            // Reads the fields in the order writeToParcel wrote them. The !! throws if the parcel
            // holds a null name string.
            return DestinationPoi(parcel.readLong(), parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<DestinationPoi?> {
            return arrayOfNulls(size)
        }
    }
}
