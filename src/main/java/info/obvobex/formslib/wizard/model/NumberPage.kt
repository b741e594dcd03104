/*
 * A text page whose answer is entered through a number fragment. It matches only its own key in
 * searches, reports its raw response value for review, and clones to a new page built from the
 * same callbacks and question.
 */
package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.NumberFragment

class NumberPage(callbacks: ModelCallbacks, question: QuestionDef) :
        TextPage(callbacks, question) {

    override fun clone(): Page {
        return NumberPage(mCallbacks, mQuestion)
    }

    override fun createFragment(): Fragment {
        return NumberFragment.create(key)
    }

    override fun findByKey(key: String): Page? {
        // This page has no child pages, so a search ends here with either this page or null.
        return if (this.key == key) this else null
    }

    override fun getReviewItems(dest: ArrayList<ReviewItem>) {
        // Review shows the raw response value rather than a display text.
        dest.add(
                ReviewItem(
                        index,
                        title,
                        responseValue,
                        key
                )
        )
    }

    override fun flattenCurrentPageSequence(dest: ArrayList<Page>) {
        super.flattenCurrentPageSequence(dest)
    }

    override fun notifyDataChanged() {
        super.notifyDataChanged()
    }

    override fun toString(): String {
        return "{$id,$title}"
    }

    private fun generatePages(loops: Int) {
    }

    fun updatePages(loops: Int) {
    }

    fun removeLoopingPages() {
    }

    fun setLoopingPages(subPages: PageList): NumberPage {
        return this
    }

    fun hasLoopingPages(): Boolean {
        return false
    }

    fun getLoopingPages(): PageList? {
        return null
    }
}
