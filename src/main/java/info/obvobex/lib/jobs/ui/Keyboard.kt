/*
 * Opens or hides the soft keyboard for a text field through the InputMethodManager.
 */
package info.obvobex.lib.jobs.ui

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

/** Focuses the field and opens the soft keyboard on it */
fun forceShowKeyboard(editText: EditText, context: Context) {
    // Focus comes first, so the keyboard opens for this field.
    editText.requestFocus()
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .showSoftInput(editText, InputMethodManager.SHOW_FORCED)
}

/**
 * Hides the keyboard of the window that holds the field, found by the field's window token.
 */
fun hideSoftKeyboard(editText: EditText, context: Context) {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(editText.windowToken, 0)
}
