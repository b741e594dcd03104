package info.obvobex.formslib.wizard.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import info.obvobex.formslib.R
import info.obvobex.formslib.wizard.model.SendToContactPage
import kotlinx.android.synthetic.main.fragment_page_text.*

/**
 * Send-to-contact page: shows the contact's phone, lets the driver change it, and sends the form's
 * answers so far to it as a text message. The phone number is the answer.
 */
class SendToContactFragment : TextFragment<SendToContactPage>() {

    override fun getItemViewId(): Int {
        return R.layout.fragment_page_send_to_contact
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val phone = page.externalPhone
        view.findViewById<TextView>(R.id.txtContact).apply {
            text = phone?.let { "${it.label}: ${it.phone}" }
            visibility = if (phone == null) View.GONE else View.VISIBLE
        }
        // The contact's phone is offered until the driver types another one
        if (page.responseDisplay.isEmpty() && phone != null) {
            edtInput.setText(phone.phone)
        }
        view.findViewById<Button>(R.id.btnSend).setOnClickListener { send() }
    }

    override fun setInputType() {
        edtInput.inputType = InputType.TYPE_CLASS_PHONE
    }

    private fun send() {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${edtInput.text}"))
            .putExtra("sms_body", summary())
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), R.string.send_to_contact_no_app, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The form's title, then "question: answer" for each answered page before this one. Photos,
     * signatures and damages are left out.
     */
    private fun summary(): String {
        val pages = (activity as? ReviewFragment.Callbacks)?.onGetModel()?.currentPageSequence.orEmpty()
        val answers = pages.takeWhile { it !== page }
            .filter { it.responseDisplay.isNotBlank() && it.mQuestion.type !in PICTURE_TYPES }
            .map { "${it.title}: ${it.responseDisplay}" }
        return (listOf(requireActivity().title.toString()) + answers).joinToString("\n")
    }

    companion object {
        private val PICTURE_TYPES = listOf("takepicture", "signature", "vehicle_damage")

        fun create(key: String): SendToContactFragment {
            return withKey(SendToContactFragment(), key)
        }
    }
}
