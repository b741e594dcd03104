package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.DateFragment

/**
 * A date, stored as epoch seconds of its midnight in UTC.
 */
class DatePage(callbacks: ModelCallbacks, question: QuestionDef) : Page(callbacks, question) {

    override fun createFragment(): Fragment {
        return DateFragment.create(key)
    }

    override fun clone(): Page {
        return DatePage(mCallbacks, mQuestion)
    }
}
