/*
 * SingleTextFieldPage is a plain Page edited in SingleTextFieldFragment, with a description that
 * can be changed only through the chainable setDescription.
 */
package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.SingleTextFieldFragment

class SingleTextFieldPage(callbacks: ModelCallbacks, question: QuestionDef)
    : Page(callbacks, question) {

    var desc: String = ""
        private set

    /**
     * The clone starts with desc "".
     */
    override fun clone(): Page {
        return SingleTextFieldPage(mCallbacks, mQuestion)
    }

    override fun createFragment(): Fragment {
        return SingleTextFieldFragment.create(key)
    }

    fun setDescription(desc: String): SingleTextFieldPage {
        this.desc = desc
        return this
    }
}
