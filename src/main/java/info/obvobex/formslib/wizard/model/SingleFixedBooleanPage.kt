/*
 * SingleFixedBooleanPage is a plain Page with a label and description set through chainable
 * setters, edited in SingleBooleanFragment.
 */
package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.SingleBooleanFragment

class SingleFixedBooleanPage(callbacks: ModelCallbacks, question: QuestionDef)
    : Page(callbacks, question) {

    var label: String? = null

    var desc: String = ""
        protected set

    fun setLabel(label: String): SingleFixedBooleanPage {
        this.label = label
        return this
    }

    fun setDescription(desc: String): SingleFixedBooleanPage {
        this.desc = desc
        return this
    }

    /**
     * The new page keeps its defaults, so label is null and desc is "".
     */
    override fun clone(): Page {
        return SingleFixedBooleanPage(mCallbacks, mQuestion)
    }

    override fun createFragment(): Fragment {
        return SingleBooleanFragment.create(key)
    }

    /**
     * Shows the stored value, not the display text, and leaves type at its default "".
     */
    override fun getReviewItems(dest: ArrayList<ReviewItem>) {
        dest.add(ReviewItem(index, title, responseValue, key))
    }
}
