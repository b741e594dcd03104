/*
 * Pairs a display label with an int value and moves it between Android components as a Parcelable.
 */
package info.obvobex.formslib.models

import android.os.Parcel
import android.os.Parcelable

class QuestionColumn(var display: String = "", var value: Int = 0) : Parcelable {
    /**
     * Prints the value before the label, for example "Row[3, Yes]".
     */
    override fun toString(): String {
        return "Row[" + this.value + ", " + this.display + "]"
    }

    override fun describeContents() = 0

    /**
     * Writes the label, then the value; the creator must read them back in that order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(display)
        writeInt(value)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<QuestionColumn> = object : Parcelable.Creator<QuestionColumn> {
            // Reads the label and then the value, matching writeToParcel.
            override fun createFromParcel(source: Parcel): QuestionColumn = QuestionColumn(source.readString(), source.readInt())

            override fun newArray(size: Int): Array<QuestionColumn?> = arrayOfNulls(size)
        }
    }
}
