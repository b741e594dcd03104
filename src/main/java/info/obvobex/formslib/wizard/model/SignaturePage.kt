/*
 * SignaturePage is an ImagePage that edits its answer in SignatureFragment, which is found through
 * the page key; everything else is inherited.
 */
package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.SignatureFragment

class SignaturePage (callbacks: ModelCallbacks, questionDef: QuestionDef)
    : ImagePage(callbacks, questionDef) {

    override fun createFragment(): Fragment {
        return SignatureFragment.create(key)
    }
}
