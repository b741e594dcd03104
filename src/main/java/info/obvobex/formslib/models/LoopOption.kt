/*
 * Pairs a string value with a repeat count and moves it between Android components as a
 * Parcelable.
 */
package info.obvobex.formslib.models

import android.os.Parcel
import android.os.Parcelable

class LoopOption(var value: String = "", var times: Int = 0) : Parcelable {
    override fun describeContents() = 0

    /**
     * Writes the string before the int; the creator below reads them back in that same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(value)
        writeInt(times)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LoopOption> = object : Parcelable.Creator<LoopOption> {
            // The argument order matches the write order, so the value comes first and the count
            // second.
            override fun createFromParcel(source: Parcel): LoopOption = LoopOption(source.readString(), source.readInt())

            override fun newArray(size: Int): Array<LoopOption?> = arrayOfNulls(size)
        }
    }
}
