/*
 * Reuses the text page's data handling for a question whose answer is entered through an image
 * fragment created for this page's key.
 */
package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.ImageFragment

@Suppress("MemberVisibilityCanBePrivate")
open class ImagePage(
        callbacks: ModelCallbacks,
        question: QuestionDef
) : TextPage(callbacks, question) {
    companion object {
        private const val MAX_IMAGE_SIZE = 1024 * 1024
        private const val MAX_DIMENSION_SIZE = 1024
    }

    override fun createFragment(): Fragment {
        return ImageFragment.create(key)
    }
}
