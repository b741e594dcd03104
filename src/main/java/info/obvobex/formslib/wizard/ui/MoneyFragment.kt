/*
 * Shows a money question: the page title, a currency label taken from the question's subtype, and
 * an amount field whose edits go through a ThousandSeparatorTextWatcher built with this page and
 * callback. The page, callback and key come from BaseFragment, so they must be ready before
 * onViewCreated runs. Giving the field focus raises the soft keyboard, and hiding the fragment's
 * menu closes it again.
 */
package info.obvobex.formslib.wizard.ui

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import info.obvobex.formslib.R
import info.obvobex.formslib.utils.ThousandSeparatorTextWatcher
import info.obvobex.formslib.wizard.model.MoneyPage

class MoneyFragment : BaseFragment<MoneyPage>() {

    companion object {
        fun create(key: String): MoneyFragment = MoneyFragment().withKey(key)
    }

    override fun getItemViewId() = R.layout.fragment_page_money

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(android.R.id.title).apply {
            text = page.title.orEmpty()
            movementMethod = ScrollingMovementMethod()
        }

        requireView().findViewById<TextView>(R.id.money_page_currency).text =
            page.mQuestion.subtype

        requireView().findViewById<AppCompatEditText>(R.id.edtInput).let {

            // The watcher is attached before the initial setText below, so the starting value
            // passes through it the same way typed text does.
            it.addTextChangedListener(
                ThousandSeparatorTextWatcher(
                    it,
                    page,
                    callback
                )
            )

            with(page.responseValue) {
                when {
                    // An empty stored response shows "0" rather than a blank field.
                    isEmpty() -> it.setText("0")
                    else -> it.setText(this);
                }
            }

            setInputType()
            // Show keyboard on EditText clicked
            it.run {
                // Only gaining focus shows the keyboard; losing focus does nothing here, and
                // closing it is left to setMenuVisibility.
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
        // SOFT_INPUT_STATE_ALWAYS_VISIBLE is set on the whole activity window, so it stays in
        // force after this field loses focus.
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
     * When menuVisible is false and the root view is attached to a window, the keyboard is closed
     * using that root view's window token. The edtInput lookup skips all of this until the view
     * has been created.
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

}
