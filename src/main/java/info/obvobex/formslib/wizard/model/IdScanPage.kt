package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.IdScanFragment

/**
 * An identity document read by the camera; the subtype names the document.
 */
class IdScanPage(callbacks: ModelCallbacks, question: QuestionDef) : Page(callbacks, question) {

    override fun createFragment(): Fragment {
        return IdScanFragment.create(key)
    }

    override fun clone(): Page {
        return IdScanPage(mCallbacks, mQuestion)
    }
}
