/*
 * A row that pairs display text with an integer value and can be written to and rebuilt from a
 * Parcel.
 */
package info.obvobex.formslib.models

import android.os.Parcel
import android.os.Parcelable

class QuestionRow(
    var display: String = "",
    var value: Int = 0,
) : Parcelable {

    override fun toString(): String {
        return "Row[$value, $display]"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(display)
        dest.writeInt(value)
    }

    companion object CREATOR : Parcelable.Creator<QuestionRow> {
        /**
         * Reads the string and then the int, in the same order writeToParcel writes them; reading
         * them in another order would mix up the fields.
         */
        override fun createFromParcel(parcel: Parcel): QuestionRow {
            return QuestionRow(
                parcel.readString()!!,
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<QuestionRow?> {
            return arrayOfNulls(size)
        }
    }
}
