package info.obvobex.formslib.utils

import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.widget.AppCompatEditText
import info.obvobex.formslib.wizard.model.MoneyPage
import info.obvobex.formslib.wizard.ui.PageFragmentCallbacks

/**
 * Groups the typed amount by thousands ("1234567.5" shows as "1,234,567.5") and stores it in the
 * page: the grouped text as display, the plain number as value. Then it saves the draft.
 */
class ThousandSeparatorTextWatcher(
    private val edit: AppCompatEditText,
    private val page: MoneyPage,
    private val callback: PageFragmentCallbacks
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(editable: Editable?) {
        val text = editable?.toString().orEmpty()
        val value = text.replace(",", "")
        val display = group(value)
        if (display != text) {
            // Rewriting the text must not call this watcher again
            edit.removeTextChangedListener(this)
            edit.setText(display)
            edit.setSelection(display.length)
            edit.addTextChangedListener(this)
        }
        page.setResponse(display, value)
        callback.savePendingSurveyState()
    }

    // Commas between each three digits of the whole part; the decimals stay as typed
    private fun group(value: String): String {
        val whole = value.substringBefore('.')
        val grouped = whole.reversed().chunked(3).joinToString(",").reversed()
        return if (value.contains('.')) "$grouped.${value.substringAfter('.')}" else grouped
    }
}
