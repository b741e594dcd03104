package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.TimeFragment

/**
 * The time the page was shown, stored as epoch milliseconds.
 */
class TimePage(callbacks: ModelCallbacks, question: QuestionDef) : Page(callbacks, question) {

    override fun createFragment(): Fragment {
        return TimeFragment.create(key)
    }

    override fun clone(): Page {
        return TimePage(mCallbacks, mQuestion)
    }
}
