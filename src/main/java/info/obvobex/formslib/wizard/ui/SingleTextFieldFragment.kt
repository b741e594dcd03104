/*
 * Shows a free-text page and saves typing only after a pause. Every text change cancels the
 * pending save. afterTextChanged then records the text and reposts the save NOTIFY_TIME ms later,
 * so a burst of keystrokes produces a single write. That write puts the text on the page and asks
 * the host to persist pending state. Focusing the field forces the soft keyboard up, and hiding
 * the fragment's menu dismisses it.
 */
package info.obvobex.formslib.wizard.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import info.obvobex.formslib.R
import info.obvobex.formslib.wizard.model.SingleTextFieldPage
import kotlinx.android.synthetic.main.fragment_page_single_text_field.*

class SingleTextFieldFragment : BaseFragment<SingleTextFieldPage>() {

    // Holds the latest text from afterTextChanged for the delayed runnable to read; null is saved
    // as an empty response.
    private var dataToSend: String? = null
    private val handler = Handler()

    // Runs only once typing pauses. Typing "abc" with under 300 ms between keys cancels the first
    // two posts, leaving one save of "abc".
    internal var dataChangedRunnable: Runnable = Runnable {
        page.setResponse(dataToSend ?: "")
        callback.savePendingSurveyState()
    }

    override fun getItemViewId(): Int {
        return R.layout.fragment_page_single_text_field
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (view.findViewById<TextView>(android.R.id.title)).apply {
            text = page.title ?: ""
            movementMethod = ScrollingMovementMethod()
        }

        (view.findViewById<TextView>(R.id.wizard_text_field_desc)).apply {
            text=page.desc
        }

        edtInput.hint = page.title
        // The saved text is restored before the watcher is added, so restoring it does not
        // schedule a save.
        edtInput.setText(page.responseValue)

        edtInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                Log.d("RECURSIVE", "BeforeTextChanged")
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                Log.d("RECURSIVE", "OnTextChanged")
                // Cancels any save still waiting from an earlier edit.
                handler.removeCallbacks(dataChangedRunnable)
            }

            override fun afterTextChanged(editable: Editable?) {
                Log.d("RECURSIVE", "AfterTextChanged")
                // Together with removeCallbacks in onTextChanged, each edit replaces any pending
                // save with one scheduled NOTIFY_TIME ms after this edit.
                dataToSend = editable?.toString()

                // data will be sent after NOTIFY_TIME (in mills)
                handler.postDelayed(dataChangedRunnable, NOTIFY_TIME)
            }
        })

        edtInput.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                showKeyboard(v as EditText)
            }
        }
    }

    private fun showKeyboard(editText: EditText) {
        editText.requestFocus()
        // The window's soft-input mode is set to always visible, and the input method is also
        // asked to show the keyboard for this field.
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, 0)
    }

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)

        // This may be called when no view or field exists yet; the method returns without touching
        // the keyboard then.
        if (view == null || edtInput == null) {
            return
        }
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hide the keyboard.
        if (!menuVisible) {
            imm.hideSoftInputFromWindow(view?.windowToken, 0)
        }
    }

    companion object {
        /**
         * Debounce delay in milliseconds between the last edit and the save.
         */
        private const val NOTIFY_TIME: Long = 300

        fun create(key: String): SingleTextFieldFragment {
            return SingleTextFieldFragment().withKey(key)
        }
    }
}
