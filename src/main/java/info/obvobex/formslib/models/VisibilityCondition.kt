/*
 * A rule that ties a condition string to a question id and an answer value, and can be written to
 * and rebuilt from a Parcel; as a data class, two conditions with equal fields compare equal.
 */
package info.obvobex.formslib.models

import android.os.Parcel
import android.os.Parcelable

data class VisibilityCondition(
    val condition: String,
    val questionId: Int,
    val answerValue: String
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(condition)
        dest.writeInt(questionId)
        dest.writeString(answerValue)
    }

    companion object CREATOR : Parcelable.Creator<VisibilityCondition> {
        /**
         * Reads string, int, string, in the same order writeToParcel writes them.
         */
        override fun createFromParcel(parcel: Parcel): VisibilityCondition {
            return VisibilityCondition(
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!,
            )
        }

        override fun newArray(size: Int): Array<VisibilityCondition?> {
            return arrayOfNulls(size)
        }
    }
}
