package info.obvobex.formslib.models

import android.os.Parcel
import android.os.Parcelable

/**
 * Both lists are non-null, so no presence int is written. Each list is just its size followed by
 * its items.
 */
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
            // Each sub-question is a full QuestionDef and may hold its own loop, so this call can
            // recurse.
            subQuestion.writeToParcel(out, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<QuestionLoop> = object : Parcelable.Creator<QuestionLoop> {
            override fun createFromParcel(parcel: Parcel): QuestionLoop {
                // The first list read is the loop options and the second is the sub-questions,
                // matching the write order.
                val lenQuestions = parcel.readInt()
                val questions = ArrayList<LoopOption>(lenQuestions)
                for (i in 0 until lenQuestions) {
                    questions.add(LoopOption.CREATOR.createFromParcel(parcel))
                }
                val lenHeadings = parcel.readInt()
                val headings = ArrayList<QuestionDef>(lenHeadings)
                for (i in 0 until lenHeadings) {
                    headings.add(QuestionDef.CREATOR.createFromParcel(parcel))
                }
                return QuestionLoop(questions, headings)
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
