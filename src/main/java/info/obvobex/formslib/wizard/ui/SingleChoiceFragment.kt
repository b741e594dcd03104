/*
 * Shows a single fixed-choice page as a single-select list and writes the picked choice back to
 * the page. init runs from onCreateView, so it always comes before onViewCreated. It binds the
 * host activity as the callbacks and copies the page's choice pairs into two parallel lists.
 * onViewCreated builds the adapter from the display list and pre-checks the row whose value
 * matches the stored response. A click saves both label and value to the page, then asks the host
 * to persist.
 */
package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.ListFragment
import info.obvobex.formslib.R
import info.obvobex.formslib.wizard.model.Page
import info.obvobex.formslib.wizard.model.SingleFixedChoicePage
import org.jetbrains.anko.support.v4.withArguments

@Suppress("SpellCheckingInspection")
class SingleChoiceFragment : ListFragment() {
    private lateinit var mCallbacks: PageFragmentCallbacks
    private var mPage: Page? = null
    /**
     * Parallel to mValueChoices: index i in both lists is the same choice, with the pair's first
     * element shown and its second stored.
     */
    private val mDisplayChoices: MutableList<String> = ArrayList()
    private val mValueChoices: MutableList<String> = ArrayList()

    @Suppress("UNCHECKED_CAST")
    private fun init() {
        val activity = activity
        if (activity !is PageFragmentCallbacks) {
            throw ClassCastException("Activity must implement PageFragmentCallbacks")
        }
        mCallbacks = activity

        // With no key argument, mPage stays null and both lists stay empty, so no rows are shown
        // and the title is blank.
        arguments?.getString(BaseFragment.ARG_KEY)?.let { key ->
            mPage = mCallbacks.onGetPage(key)
            // The cast fails unless the page returned for this key is a SingleFixedChoicePage.
            val choices = (mPage as SingleFixedChoicePage).getChoices()
            // Clearing first stops the lists from collecting duplicate rows when the view is
            // recreated and init runs again.
            mDisplayChoices.clear()
            mDisplayChoices.addAll(choices.map { it.first })
            mValueChoices.clear()
            mValueChoices.addAll(choices.map { it.second })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        init()
        return inflater.inflate(R.layout.fragment_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (view.findViewById<TextView>(android.R.id.title)).apply {
            text = mPage?.title ?: ""
            movementMethod = ScrollingMovementMethod()
        }

        listAdapter = ArrayAdapter(requireContext(),
            android.R.layout.simple_list_item_single_choice, android.R.id.text1,
            mDisplayChoices)

        view.findViewById<ListView>(android.R.id.list).choiceMode = ListView.CHOICE_MODE_SINGLE

        val defaultValue = mPage?.responseValue
        // Only the first matching value is checked. For values ["a","b"] and stored response "b",
        // row 1 is checked. If nothing matches, no row is checked.
        for (i in 0 until mValueChoices.size) {
            if (mValueChoices[i] == defaultValue) {
                listView.setItemChecked(i, true)
                break
            }
        }

    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        // The click position indexes both lists because they were filled in the same order.
        val selectedDisplayValue = mDisplayChoices[position]
        val selectedValue = mValueChoices[position]

        mPage?.setResponse(selectedDisplayValue, selectedValue)
        mCallbacks.savePendingSurveyState()
    }

    companion object {
        /**
         * The key is kept in the arguments so init can look the page up again after the fragment
         * is recreated.
         */
        fun create(key: String): SingleChoiceFragment {
            return SingleChoiceFragment().withArguments(
                BaseFragment.ARG_KEY to key
            )
        }
    }
}
