/*
 * SendToContactPage is a TextPage that also carries an optional ExternalPhone and edits its answer
 * in SendToContactFragment, which is found through the page key.
 */
package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ExternalPhone
import info.obvobex.formslib.wizard.ui.SendToContactFragment

class SendToContactPage(
    callbacks: ModelCallbacks,
    question: QuestionDef,
    val externalPhone: ExternalPhone?
) :
    TextPage(callbacks, question) {

    override fun createFragment(): Fragment {
        return SendToContactFragment.create(key)
    }

    /**
     * Matches only its own exact key, like Page, but without logging.
     */
    override fun findByKey(key: String): Page? {
        return if (this.key == key) this else null
    }

    override fun toString(): String {
        return "{$id,$title}"
    }

    /**
     * The clone shares the same ExternalPhone reference.
     */
    override fun clone(): Page {
        return SendToContactPage(mCallbacks, mQuestion, externalPhone)
    }

}
