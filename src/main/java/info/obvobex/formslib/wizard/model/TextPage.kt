package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.TextFragment

/**
 * A page answered with typed text; the base of the number, image and send-to-contact pages.
 */
open class TextPage(callbacks: ModelCallbacks, question: QuestionDef) : Page(callbacks, question) {

    override fun createFragment(): Fragment {
        return TextFragment.create(key)
    }

    override fun clone(): Page {
        return TextPage(mCallbacks, mQuestion)
    }
}
