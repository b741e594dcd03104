/*
 * Shows a numeric question: the title, plus an edit field preloaded with the stored response.
 * Edits are debounced: each change cancels the pending save and schedules a new one NOTIFY_TIME
 * milliseconds later. As a result, the page's response is set and the host asked to save only
 * after typing pauses for that long. Giving the field focus raises the soft keyboard, and hiding
 * the fragment's menu closes it.
 */
package info.obvobex.formslib.wizard.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import info.obvobex.formslib.R
import info.obvobex.formslib.wizard.model.Page

open class NumberFragment : BaseFragment<Page>() {

    companion object {
        fun create(key: String): NumberFragment = NumberFragment().withKey(key)
        /**
         * Debounce delay, in milliseconds, between the last edit and the save.
         */
        private const val NOTIFY_TIME = 300L
    }

    override fun getItemViewId() = R.layout.fragment_page_number

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(android.R.id.title).apply {
            text = page.title.orEmpty()
            movementMethod = ScrollingMovementMethod()
        }

        requireView().findViewById<AppCompatEditText>(R.id.edtInput).let {
            // The text is set before the watcher is added, so showing the stored value at start
            // does not schedule a save.
            it.setText(page.responseValue)

            setInputType()

            it.addTextChangedListener(object : TextWatcher {

                override fun beforeTextChanged(
                    charSequence: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    charSequence: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // Cancel the pending save; it is rescheduled once the text has changed
                    handler.removeCallbacks(dataChangedRunnable)
                }

                // The text is kept in dataToSend so the delayed runnable saves whatever was typed
                // last. If "1", "12" and "123" arrive within 300 ms of each other, only "123" is
                // saved.
                override fun afterTextChanged(editable: Editable?) {
                    Log.d("LOOPINGERR", "NumberFragment: ${page.title} > afterTextChanged")
                    dataToSend = editable?.toString()
                    handler.postDelayed(dataChangedRunnable, NOTIFY_TIME)
                }
            })

            // Show keyboard on EditText clicked
            it.run {
                onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                    if (hasFocus) {
                        showKeyboard(v as AppCompatEditText)
                    }
                }
            }
        }
    }

    private fun setInputType() {
        requireView().findViewById<AppCompatEditText>(R.id.edtInput)
            .inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
    }

    private fun showKeyboard(editText: AppCompatEditText) {
        editText.requestFocus()
        requireActivity().window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        )
        val imm: InputMethodManager =
            requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(
            editText,
            0
        )
    }

    /**
     * Closes the keyboard only when menuVisible is false and the root view is attached to a
     * window. The edtInput lookup skips this before the view exists.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)

        // Make sure it has all the views we need (i.e. after onCreateView has been called)
        view?.findViewById<View?>(R.id.edtInput)?.run {
            val imm =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            if (!menuVisible && view != null && view?.windowToken != null) {
                imm.hideSoftInputFromWindow(view?.windowToken, 0)
            }
        }
    }

    private var dataToSend: String? = null
    /**
     * Created with no arguments, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    private val handler = Handler()

    /**
     * Runs on the handler once the delay passes without further edits; a null text is saved as an
     * empty string.
     */
    internal var dataChangedRunnable: Runnable = Runnable {
        page.setResponse(this@NumberFragment.dataToSend ?: "")
        this@NumberFragment.callback.savePendingSurveyState()
    }

}
