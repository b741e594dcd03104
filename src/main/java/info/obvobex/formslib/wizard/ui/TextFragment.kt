package info.obvobex.formslib.wizard.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import info.obvobex.formslib.R
import info.obvobex.formslib.wizard.model.TextPage
import kotlinx.android.synthetic.main.fragment_page_text.*

/**
 * Responsible for creating the wizard's editable text pages.
 */
open class TextFragment<T : TextPage> : BaseFragment<T>() {

    private val handler = Handler()
    internal var valueResponse: String? = null
    internal var displayResponse: String = ""
    /**
     * Writes the current response to the page and saves the draft; posted after the text has been
     * edited.
     */
    internal var dataChangedRunnable =
        Runnable {
            page.setResponse(displayResponse, valueResponse)
            callback.savePendingSurveyState()
        }

    override fun getItemViewId(): Int {
        return R.layout.fragment_page_text
    }

    open fun afterTextChanged(editable: Editable?) {
        // A null editable gives an empty display text, while the value stays null.
        displayResponse = if (editable != null) editable.toString() else ""
        valueResponse = editable?.toString()
        // The page response and the draft are written later by dataChangedRunnable.
        handler.postDelayed(dataChangedRunnable, DEFAULT_NOTIFY_TIME)
    }

    open fun onTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) {
        // Cancels the pending write on every keystroke, so the response is written only once
        // typing pauses for DEFAULT_NOTIFY_TIME (300 ms).
        handler.removeCallbacks(dataChangedRunnable)
    }

    /**
     * Initiates the view [android.view.View]. This view consists of an input field to fill in
     * the answer of the question.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val pageTitle = view.findViewById<TextView>(android.R.id.title)
        pageTitle.text = page.title ?: ""
        pageTitle.movementMethod = ScrollingMovementMethod()

        // The saved answer is filled in before the watcher is attached, so restoring it neither
        // writes the response nor saves pending state.
        edtInput.setText(page.responseDisplay)
        setInputType()

        edtInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                this@TextFragment.onTextChanged(s, start, before, count)
            }

            override fun afterTextChanged(editable: Editable?) {
                this@TextFragment.afterTextChanged(editable)
            }
        })

        edtInput.setOnFocusChangeListener { v, focus ->
            if (focus) {
                showKeyboard(v as EditText)
            }
        }
    }

    /**
     * Make keyboard be viewed on user screen, once the user clicks on given [edt] where he should
     * fill the answer of question.
     */
    private fun showKeyboard(edt: EditText) {
        edt.requestFocus()
        // Asks the window to keep the keyboard shown, beyond this single request.
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(edt, 0)
    }


    /**
     * Sets the input type of the input field; plain text by default.
     */
    open fun setInputType() {
        edtInput.setInputType(InputType.TYPE_CLASS_TEXT)
    }

    /**
     * Get Rid of keyboard, after finish writing answer
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        // When this page stops being visible, its keyboard is hidden; layouts without edtInput are
        // left alone.
        if (view?.findViewById<EditText>(R.id.edtInput) != null) {
            val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (!menuVisible) {
                if (view != null && view?.windowToken != null) {
                    imm.hideSoftInputFromWindow(view?.windowToken, 0)
                }
            }
        }
    }

    companion object {
        /**
         * Delay in milliseconds after the last text change before the response
         * is written to the page.
         */
        const val DEFAULT_NOTIFY_TIME = 300L

        fun create(key: String): TextFragment<TextPage> {
            return withKey(
                TextFragment(),
                key
            )
        }
    }
}
