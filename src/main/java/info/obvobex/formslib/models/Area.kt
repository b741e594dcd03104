/*
 * Carries two corner strings, northeast and southwest, across an Android Parcel. writeToParcel
 * writes northeast then southwest, and CREATOR reads them back in that same order, so any added
 * field must be written and read at matching positions.
 */
package info.obvobex.formslib.models

import android.os.Parcel
import android.os.Parcelable

class Area(val northeast: String, val southwest: String) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Area> = object : Parcelable.Creator<Area> {
            override fun createFromParcel(parcel: Parcel): Area {
                return Area(
                    northeast = parcel.readString()!!,
                    southwest = parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<Area?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(northeast)
        parcel.writeString(southwest)
    }
}
