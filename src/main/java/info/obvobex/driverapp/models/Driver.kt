/*
 * Makes an immutable driver id and name parcelable. writeToParcel and createFromParcel must keep
 * the same long-then-string field order.
 */
package info.obvobex.driverapp.models

import android.os.Parcel
import android.os.Parcelable

data class Driver(
    val id: Long,
    val name: String
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(name)
    }

    companion object CREATOR : Parcelable.Creator<Driver> {
        override fun createFromParcel(parcel: Parcel): Driver {
            // A null name string read from the parcel makes !! throw instead of building a Driver.
            return Driver(parcel.readLong(), parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<Driver?> {
            return arrayOfNulls(size)
        }
    }
}
