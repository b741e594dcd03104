/*
 * Models a single-choice question whose choices each lead to their own list of child pages. The
 * choice held in the page's data bundle decides which child list is spliced into the page
 * sequence, the JSON responses and the text. Branches keep the order they were added in, and that
 * order also gives the option positions. A new answer reports a tree change because it can change
 * which pages follow.
 */
package info.obvobex.formslib.wizard.model

import android.text.TextUtils
import android.util.Log
import androidx.fragment.app.Fragment
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.models.QuestionResponse
import info.obvobex.formslib.wizard.ui.SingleChoiceFragment
import org.json.JSONArray

/**
 * A page offering the user a number of mutually exclusive choices.
 */
class BranchPage(callbacks: ModelCallbacks, question: QuestionDef) :
        SingleFixedChoicePage(callbacks, question) {

    /**
     * Each entry pairs a choice with a second string and a child page list, so position n in
     * getOptionAt is the nth branch added.
     */
    private val mBranches = ArrayList<Branch>()

    override val optionCount: Int
        get() = mBranches.size

    /**
     * Completion needs only a non-empty stored response value, and the child pages are not
     * consulted.
     */
    override fun isCompleted(): Boolean =
        !TextUtils.isEmpty(data.getString("response_value"))

    override fun getJsonResponses(): JSONArray {
        val responses = JSONArray()
        val responseValue = responseValue
        val responseDisplay = responseDisplay

        // Model Response
        responses.put(
                QuestionResponse(id)
                        .setResponseValue(responseValue)
                        .setResponseDisplay(responseDisplay)
                        .setDuration(time)
                        .setType(mQuestion.type)
                        .toJsonObject()
        )

        // Get the correct branch according to received response
        val length = responseDisplay.length
        // An empty display text means no branch is chosen, so only this page's own response is
        // returned.
        if (length > 0) {
            for (branch in mBranches) {
                // Branches match their choice string against the display text, and the first match
                // wins: with choices "Yes" and "No" and display "No", only the No children's
                // responses follow this page's.
                if (branch.choice == responseDisplay) {
                    // Get all the pages in the correct branch
                    val jsonResponses = branch.childPageList.jsonResponses
                    for (i in 0 until jsonResponses.length()) {
                        responses.put(jsonResponses.getJSONObject(i))
                    }
                    break
                }
            }
        }

        return responses
    }

    public override fun clone(): Page {
        // Each branch is rebuilt through addPages with a cloned child list, which sets the parent
        // keys again on the cloned pages.
        val clone = BranchPage(mCallbacks, mQuestion)
        for (branch in mBranches) {
            clone.addPages(
                    branch.choice,
                    branch.value,
                    branch.childPageList.clone()
            )
        }
        return clone
    }

    override fun findByKey(key: String): Page? {
        Log.d("FINDBYKEY", "BranchPage > $this > ${this.key} - key: $key")
        return if (this.key == key) {
            this
        } else {
            // Every branch is searched in insertion order, not only the selected one, and the
            // first page that matches is returned.
            for (branch in mBranches) {
                Log.d("FINDBYKEY", "BranchPage > searching in branches")
                val found = branch.childPageList.findByKey(key)
                if (found != null) {
                    return found
                }
            }
            null
        }
    }

    override fun flattenCurrentPageSequence(dest: ArrayList<Page>) {
        super.flattenCurrentPageSequence(dest)
        for (branch in mBranches) {
            // Only the branch whose choice equals the stored display text adds its pages after
            // this one, and with no match nothing is added.
            if (branch.choice == data.getString("response_display")) {
                branch.childPageList.flattenCurrentPageSequence(dest)
                break
            }
        }
    }

    /**
     * Where addPages stores a value, this stores the display string; both set each child's parent
     * key to the choice.
     */
    fun addBranch(choice: String, display: String, vararg childPages: Page): BranchPage {
        val childPageList = PageList(*childPages)
        for (page in childPageList) {
            page.setParentKey(choice)
        }
        mBranches.add(Branch(choice, display, childPageList))
        return this
    }

    override fun createFragment(): Fragment {
        return SingleChoiceFragment.create(key)
    }

    override fun getOptionAt(position: Int): Pair<String, String> {
        return Pair(
                mBranches[position].choice,
                mBranches[position].value
        )
    }

    override fun getChoices(): ArrayList<Pair<String, String>> {
        val options = ArrayList<Pair<String, String>>()
        for (branch in mBranches) {
            options.add(branch.choice to branch.value)
        }
        return options
    }

    override fun getReviewItems(dest: ArrayList<ReviewItem>) {
        dest.add(
                ReviewItem(
                        index,
                        title,
                        data.getString("response_display"),
                        key
                )
        )
    }

    override fun notifyDataChanged() {
        // The tree change is reported before the parent class's notification, because a new answer
        // can swap which branch's pages follow.
        mCallbacks.onPageTreeChanged()
        super.notifyDataChanged()
    }

    fun addPages(choice: String, value: String, subPages: PageList): BranchPage {
        for (childPage in subPages) {
            childPage.setParentKey(choice)
        }
        mBranches.add(Branch(choice, value, subPages))
        return this
    }

    override fun toString(): String {
        var string = "Branch($id,$title): {"
        for (branch in mBranches) {
            if (branch.choice == data.getString("response_value")) {
                string += branch;
                break
            }
        }
        return "$string}"
    }
}
