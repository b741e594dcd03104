/*
 * Shows a fixed-choice page as a multiple-choice list and writes the checked options back into the
 * page. init runs from onCreateView and takes the host activity as PageFragmentCallbacks. It then
 * looks up the page by the "key" argument and splits the page's choices into two parallel lists:
 * display labels for the rows and values for the response. onViewCreated checks the rows whose
 * values match the stored response. Each click rebuilds the whole response from every checked row
 * and asks the host to save.
 */
package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.ListFragment
import info.obvobex.formslib.R
import info.obvobex.formslib.wizard.model.MultipleFixedChoicePage
import info.obvobex.formslib.wizard.model.Page
import org.jetbrains.anko.support.v4.withArguments

class MultipleChoiceFragment : ListFragment() {

    companion object {
        fun create(key: String) = MultipleChoiceFragment().withArguments(
            KEY to key
        )

        private const val KEY = "key"
    }

    /**
     * Set in init, so it stays null until onCreateView has run.
     */
    private var mCallbacks: PageFragmentCallbacks? = null
    private var mPage: Page? = null
    /**
     * Labels and values share indexes: row i shows mDisplayChoices[i] and stands for
     * mValueChoices[i].
     */
    private val mDisplayChoices = mutableListOf<String>()
    private val mValueChoices = mutableListOf<String>()

    private fun init() {
        val activity = activity
        if (activity is PageFragmentCallbacks) {
            mCallbacks = activity
            Log.d("MCALLBACKS", "Multiplechoice: mCallbacks set")
        } else {
            // Fails at view creation when the hosting activity cannot supply pages.
            throw ClassCastException("Activity must implement PageFragmentCallbacks")
        }

        // Get the key of page to show
        arguments?.getString(KEY)?.let {
            // Get the page to show
            mPage = mCallbacks?.onGetPage(it)

            (mPage as MultipleFixedChoicePage).getChoices().run {
                // Clearing first keeps the lists from doubling when the view is created again for
                // the same fragment instance.
                mDisplayChoices.apply {
                    clear()
                    addAll(this@run.map { (display, _) -> display })
                }
                mValueChoices.apply {
                    clear()
                    addAll(this@run.map { (_, value) -> value })
                }
            }

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        init()
        return inflater.inflate(R.layout.fragment_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mPage?.run {
            view.findViewById<TextView>(android.R.id.title).apply {
                text = this@run.title
                movementMethod = ScrollingMovementMethod()
            }
        }

        listAdapter = ArrayAdapter<String>(
            requireActivity(),
            android.R.layout.simple_list_item_multiple_choice,
            android.R.id.text1,
            mDisplayChoices
        )

        // CHOICE_MODE_MULTIPLE must be set before the stored selection is restored, because
        // setItemChecked records nothing in the default choice mode.
        listView.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE;
        (mPage as MultipleFixedChoicePage?)?.responseValuesList.run {
            Log.d("MCALLBACKS", "selectedItems: $this")

            if (this != null && this.isNotEmpty()) {
                fillSelectedOptions(this)
            }
        }
    }

    /**
     * Matching ignores surrounding whitespace on both sides. For values ["r", "b"] and a stored
     * list ["b "], only row 1 is checked, and stored entries that match no value are ignored.
     */
    private fun fillSelectedOptions(selectedOptions: List<String>) {
        mValueChoices.forEachIndexed { index, item ->
            val trimmedItem = item.trim()

            for (selectedKey in selectedOptions) {
                val trimmedKey = selectedKey.trim()

                Log.d("MCALLBACKS", "Comparing: $trimmedItem to $trimmedKey")
                if (trimmedItem == trimmedKey) {
                    Log.d("MCALLBACKS", "adding: $trimmedItem")
                    listView.setItemChecked(index, true)
                    break
                }
            }
        }
    }

    /**
     * The clicked position is not used. checkedItemPositions can keep false entries for rows that
     * were unchecked, so only true entries count, and keyAt maps each entry back to a row index.
     */
    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        // Loop through the selected items and get keys
        val selectedItems = listView.checkedItemPositions.let { checkedItemPositions ->
            (0 until checkedItemPositions.size())
                .filter { position ->
                    checkedItemPositions.valueAt(position)
                }
                .map { position ->
                    checkedItemPositions.keyAt(position).let { key ->
                        Pair(mValueChoices[key], mDisplayChoices[key])
                    }
                }
        }

        // keyBuilder collects the values joined by "," and valBuilder the labels joined by ", ".
        // With rows 0 and 2 checked, values "a" and "c" and labels "A" and "C" give "a,c" and "A,
        // C".
        val keyBuilder = StringBuilder()
        val valBuilder = StringBuilder()

        for (selectedItem in selectedItems) {
            if (keyBuilder.isNotEmpty()) {
                keyBuilder.append(",")
                valBuilder.append(", ")
            }
            keyBuilder.append(selectedItem.first)
            valBuilder.append(selectedItem.second)
        }
        // Labels are passed first and values second; with nothing checked, both strings are empty.
        mPage?.setResponse(valBuilder.toString(), keyBuilder.toString())

        // A save is requested on every click, including clicks that uncheck a row.
        mCallbacks?.savePendingSurveyState()
    }

}
