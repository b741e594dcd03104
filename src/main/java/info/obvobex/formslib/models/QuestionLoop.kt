/*
 * Pairs a list of loop options with a list of sub-questions and parcels each as a count followed
 * by every element's own data, options first. Neither list is nullable, so no presence flag is
 * written. The CREATOR reads the counts and elements back in the same order.
 */
package info.obvobex.formslib.models

import android.os.Parcel
import android.os.Parcelable

class QuestionLoop(
        var loopOptions: ArrayList<LoopOption> = ArrayList(),
        var subQuestions: ArrayList<QuestionDef> = ArrayList()
) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(loopOptions.size)
        for (loopOption in loopOptions)
            loopOption.writeToParcel(out, flags)
        out.writeInt(subQuestions.size)
        for (subQuestion in subQuestions)
            subQuestion.writeToParcel(out, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<QuestionLoop> = object : Parcelable.Creator<QuestionLoop> {
            override fun createFromParcel(parcel: Parcel): QuestionLoop {
                val loopOptionCount = parcel.readInt()
                val loopOptions = ArrayList<LoopOption>(loopOptionCount)
                for (i in 0 until loopOptionCount) {
                    loopOptions.add(LoopOption.CREATOR.createFromParcel(parcel))
                }
                // This count is read only after all loop options are consumed, because their data
                // sits between the two counts. Each sub-question is rebuilt by
                // QuestionDef.CREATOR, and that question can itself hold a further loop.
                val subQuestionCount = parcel.readInt()
                val subQuestions = ArrayList<QuestionDef>(subQuestionCount)
                for (i in 0 until subQuestionCount) {
                    subQuestions.add(QuestionDef.CREATOR.createFromParcel(parcel))
                }
                return QuestionLoop(loopOptions, subQuestions)
            }

            override fun newArray(size: Int): Array<QuestionLoop?> {
                return arrayOfNulls(size)
            }

        }
    }

    override fun describeContents(): Int {
        return 0
    }
}
