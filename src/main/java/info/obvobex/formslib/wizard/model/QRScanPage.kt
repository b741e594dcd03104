/*
 * Wizard page whose answer is the text of a scanned QR code, shown by a QRScanFragment bound to
 * the page's key.
 */
package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.QRScanFragment

/**
 * The text of a scanned QR code.
 */
class QRScanPage(callbacks: ModelCallbacks, question: QuestionDef) : Page(callbacks, question) {

    override fun createFragment(): Fragment {
        return QRScanFragment.create(key)
    }

    /**
     * The copy reuses the callbacks and question.
     */
    override fun clone(): Page {
        return QRScanPage(mCallbacks, mQuestion)
    }
}
