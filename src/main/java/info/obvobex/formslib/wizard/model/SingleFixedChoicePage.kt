/*
 * SingleFixedChoicePage keeps the question's options as (display, value) pairs, which the choice
 * fragment reads by position or as a copied list. The answer lives in the inherited Bundle.
 */
package info.obvobex.formslib.wizard.model

import android.text.TextUtils
import androidx.fragment.app.Fragment
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.SingleChoiceFragment
import kotlin.collections.ArrayList

open class SingleFixedChoicePage(
    callbacks: ModelCallbacks, question: QuestionDef
) : Page(callbacks, question) {
    private var mChoices: List<Pair<String, String>>

    open val optionCount: Int
        get() = mChoices.size

    init {
        // A null option list gives an empty list, so optionCount is 0.
        mChoices =
            question.questionOptions?.map { it.display to it.value } ?: listOf<Pair<String, String>>()
    }

    override fun isCompleted(): Boolean {
        // getString with no default returns null for a missing value, and isEmpty treats null as
        // empty.
        return !TextUtils.isEmpty(data.getString(RESPONSE_VALUE))
    }

    override fun clone(): Page {
        return SingleFixedChoicePage(mCallbacks, mQuestion)
    }

    override fun createFragment(): Fragment {
        return SingleChoiceFragment.create(key)
    }

    /**
     * Throws IndexOutOfBoundsException when position is outside 0 until optionCount.
     */
    open fun getOptionAt(position: Int): Pair<String, String> {
        return mChoices[position]
    }

    /**
     * Returns a new list, so callers can change it without touching mChoices.
     */
    open fun getChoices(): ArrayList<Pair<String, String>> {
        return ArrayList(mChoices)
    }

    override fun getReviewItems(dest: ArrayList<ReviewItem>) {
        // The display text may be null here, and type is left at "".
        dest.add(ReviewItem(index, title, data.getString(RESPONSE_DISPLAY), key))
    }
}
