/*
 * Shows a page's title and description next to a check box whose state is the page response,
 * stored as the text "true" or "false". Each toggle writes the response and asks the callback to
 * save the pending survey state. Any stored value other than exactly "true" shows as unchecked.
 */
package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import info.obvobex.formslib.R
import info.obvobex.formslib.wizard.model.SingleFixedBooleanPage

class SingleBooleanFragment : BaseFragment<SingleFixedBooleanPage>() {
    override fun getItemViewId() = R.layout.fragment_page_single_boolean

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tv = view.findViewById<TextView>(android.R.id.title)
        tv.text = page.title ?: ""
        tv.setMovementMethod(ScrollingMovementMethod())

        requireView().findViewById<TextView>(R.id.wizard_text_field_desc).text = page.desc
        // The state is set before the listener is attached, so restoring it neither rewrites the
        // response nor triggers a save.
        requireView().findViewById<CheckBox>(R.id.wizard_check_box).isChecked = page.responseValue == "true"

        // The check box text is replaced only when the page has a label.
        page.label?.let {
            requireView().findViewById<CheckBox>(R.id.wizard_check_box).text = it
        }
        requireView().findViewById<CheckBox>(R.id.wizard_check_box).setOnCheckedChangeListener { _, isChecked ->
            page.setResponse(isChecked.toString())
            callback.savePendingSurveyState()
        }
    }

    companion object {
        fun create(key: String): SingleBooleanFragment {
            return withKey(SingleBooleanFragment(), key)
        }
    }
}
