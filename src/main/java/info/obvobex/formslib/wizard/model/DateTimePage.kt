/*
 * Wizard page for a date and time answer, shown by a DateTimeFragment bound to this page's key.
 */
package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.DateTimeFragment

/**
 * A date and time, stored as epoch seconds.
 */
class DateTimePage(callbacks: ModelCallbacks, question: QuestionDef) : Page(callbacks, question) {

    override fun createFragment(): Fragment {
        return DateTimeFragment.create(key)
    }

    /**
     * The copy holds the same callbacks and question object.
     */
    override fun clone(): Page {
        return DateTimePage(mCallbacks, mQuestion)
    }
}
