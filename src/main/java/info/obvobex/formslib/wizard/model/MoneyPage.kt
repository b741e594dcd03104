package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.MoneyFragment

/**
 * An amount of money; the currency label is the question's subtype.
 */
class MoneyPage(callbacks: ModelCallbacks, question: QuestionDef) : Page(callbacks, question) {

    override fun createFragment(): Fragment {
        return MoneyFragment.create(key)
    }

    override fun clone(): Page {
        return MoneyPage(mCallbacks, mQuestion)
    }
}
