/*
 * Models a multiple-choice question whose answers are kept as one comma-separated response value,
 * with an optional list of extra pages shown when the last chosen answer contains "others" or
 * "otros". addOthersOption attaches that list as a single branch, and flattenCurrentPageSequence
 * decides whether it is shown. getJsonResponses, findByKey and clone follow that branch. A new
 * answer reports a tree change because it can add or drop those pages.
 */
package info.obvobex.formslib.wizard.model

import android.text.TextUtils
import android.util.Log
import androidx.fragment.app.Fragment
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.MultipleChoiceFragment
import org.json.JSONArray
import java.util.Locale

class MultipleFixedChoicePage(
        callbacks: ModelCallbacks, question: QuestionDef
) : SingleFixedChoicePage(callbacks, question) {

    var othersBranch: Branch? = null
    private var hasOthersPage = false

    companion object {
        private const val OTHERS = "others"
        private const val OTHERS_ES = "otros"
    }

    override fun isCompleted(): Boolean =
        !TextUtils.isEmpty(responseValue)

    override fun clone(): Page {
        val clone = MultipleFixedChoicePage(mCallbacks, mQuestion)
        if (hasOthersPage && othersBranch != null) {
            clone.addOthersOption(othersBranch!!.childPageList.clone())
        }
        return clone
    }

    override fun findByKey(key: String): Page? {
        Log.d("FINDBYKEY", "MultipleChoicePage > $this > ${this.key} - key: $key")
        return when {
            this.key == key -> this
            hasOthersPage && othersBranch != null -> othersBranch!!.childPageList.findByKey(key)
            else -> null
        }
    }

    override fun flattenCurrentPageSequence(dest: ArrayList<Page>) {
        super.flattenCurrentPageSequence(dest)
        if (hasOthersPage) {
            val choices = responseValuesList
            if (choices.isNotEmpty()) {
                // Only the last selected value is checked, case-insensitively and by substring, so
                // "Red, Otros (cuál)" gives "otros (cuál)", which matches.
                val lastChoice = choices[choices.size - 1].lowercase(Locale.getDefault())
                if (lastChoice.contains(OTHERS) || lastChoice.contains(OTHERS_ES)) {
                    othersBranch?.childPageList?.flattenCurrentPageSequence(dest)
                }
            }
        }
    }

    /**
     * This page's response, then those of the others pages when they are shown.
     */
    override fun getJsonResponses(): JSONArray {
        val responses = super.getJsonResponses()
        val shown = ArrayList<Page>()
        flattenCurrentPageSequence(shown)
        // More than one collected page is taken to mean the others pages were appended, so their
        // responses are added after this page's.
        if (shown.size > 1) {
            val othersResponses = othersBranch!!.childPageList.jsonResponses
            for (i in 0 until othersResponses.length()) {
                responses.put(othersResponses.getJSONObject(i))
            }
        }
        return responses
    }

    /**
     * Splits on commas and drops the whitespace around them, so "A , B" gives ["A", "B"]; an empty
     * response gives one empty entry, which matches neither keyword.
     */
    val responseValuesList: List<String>
        get() = responseValue.split(Regex("\\s*,\\s*"))

    override fun createFragment(): Fragment {
        return MultipleChoiceFragment.create(key)
    }

    override fun getReviewItems(dest: ArrayList<ReviewItem>) {
        dest.add(
                ReviewItem(
                        index,
                        title,
                        responseDisplay,
                        key
                )
        )
    }

    override fun notifyDataChanged() {
        mCallbacks.onPageTreeChanged()
        super.notifyDataChanged()
    }

    fun addOthersOption(othersPages: PageList?): MultipleFixedChoicePage {
        if (othersPages != null) {
            for (childPage in othersPages) {
                // Children get the fixed parent key "others", and a second call replaces the
                // earlier branch; a null list leaves the page as it was.
                childPage.setParentKey(OTHERS)
            }
            othersBranch = Branch(OTHERS, OTHERS, othersPages)
            hasOthersPage = true
        }
        return this
    }
}
