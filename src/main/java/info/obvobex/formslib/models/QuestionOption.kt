/*
 * A choice offered for a question, holding display text, a stored value, an optional description
 * and optional nested QuestionDef items, and able to be written to and rebuilt from a Parcel.
 * writeToParcel and CREATOR must use the same field order. The nested list is stored as a presence
 * flag, then a count, then each item through QuestionDef's own Parcel methods. subQuestionCount
 * adds up nested items at every depth.
 */
package info.obvobex.formslib.models

import android.os.Parcel
import android.os.Parcelable

class QuestionOption(
    private var index: Int = 0,
    var display: String = "",
    var value: String = "",
    var description: String? = null,
    var subQuestions: ArrayList<QuestionDef>? = null,
) : Parcelable {
    /**
     * Each direct item counts as one plus its own subQuestionCount, so two items where one reports
     * 3 gives 1+0+1+3 = 5; a null list gives 0.
     */
    val subQuestionCount: Int
        get() {
            if (subQuestions == null) {
                return 0
            }
            var sum = 0
            subQuestions!!.forEach {
                sum++
                sum += it.subQuestionCount
            }
            return sum
        }

    override fun toString(): String {
        return "$index $display"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(index)
        dest.writeString(display)
        dest.writeString(value)
        dest.writeString(description)
        // Presence flag for the nullable list, followed by its size and items
        if (subQuestions == null) {
            dest.writeInt(0)
            return
        }
        dest.writeInt(1)
        dest.writeInt(subQuestions!!.count())
        subQuestions!!.forEach { it.writeToParcel(dest, flags) }
    }

    companion object CREATOR : Parcelable.Creator<QuestionOption> {
        override fun createFromParcel(parcel: Parcel): QuestionOption {
            val index = parcel.readInt()
            val display = parcel.readString()!!
            val value = parcel.readString()!!
            val description = parcel.readString()
            var subQuestions: ArrayList<QuestionDef>? = null
            val hasSubQuestions = parcel.readInt() != 0
            // A zero flag leaves subQuestions null rather than an empty list, matching what was
            // written.
            if (hasSubQuestions) {
                val subQuestionCount = parcel.readInt()
                subQuestions = ArrayList(subQuestionCount)
                for (i in 0 until subQuestionCount) {
                    subQuestions.add(QuestionDef.CREATOR.createFromParcel(parcel))
                }
            }
            return QuestionOption(
                index,
                display,
                value,
                description,
                subQuestions,
            )
        }

        override fun newArray(size: Int): Array<QuestionOption?> {
            return arrayOfNulls(size)
        }
    }
}
