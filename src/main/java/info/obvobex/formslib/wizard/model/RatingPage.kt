/*
 * Wizard page for a star rating answer, shown by a RatingFragment bound to the page's key.
 */
package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.RatingFragment

/**
 * A star rating, stored as its number ("3.5").
 */
class RatingPage(callbacks: ModelCallbacks, question: QuestionDef) : Page(callbacks, question) {

    override fun createFragment(): Fragment {
        return RatingFragment.create(key)
    }

    /**
     * Nothing beyond the callbacks and question needs copying.
     */
    override fun clone(): Page {
        return RatingPage(mCallbacks, mQuestion)
    }
}
