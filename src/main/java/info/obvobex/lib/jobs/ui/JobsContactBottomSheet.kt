/*
 * Shows a bottom sheet offering to call a phone number or message it on WhatsApp, and passes the
 * choice to the hosting context. newInstance puts the number into the fragment arguments.
 * onCreateView picks up the listener and reads the number, and onViewCreated shows it and wires
 * the two options. Each option closes the sheet before calling the listener.
 */
package info.obvobex.lib.jobs.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import info.obvobex.lib.jobs.R
import info.obvobex.lib.log.LogModule
import kotlin.jvm.JvmStatic

class JobsContactBottomSheet : BottomSheetDialogFragment() {
    private var jobContactClickListener: JobContactClickListener? = null
    /**
     * Assigned in onCreateView, so it must not be read before the view is created.
     */
    private lateinit var phoneNumber: String

    companion object {
        private const val EXTRA_PHONE = "extra_phone"

        @JvmStatic
        fun newInstance(phone: String): JobsContactBottomSheet {
            val fragment = JobsContactBottomSheet()
            val args = Bundle()
            args.putString(EXTRA_PHONE, phone)
            fragment.arguments = args
            return fragment
        }
    }

    interface JobContactClickListener {
        fun onCallOptionSelected(dialog: Dialog?, phoneNumber: String)
        fun onWhatsAppOptionSelected(dialog: Dialog?, phoneNumber: String)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.JobsBottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context: Context = requireContext()
        // If the host does not implement the listener, a warning is logged only when it is a
        // LogModule, and taps then only close the sheet.
        if (context is JobContactClickListener) jobContactClickListener = context
        else (context as? LogModule)?.logger?.w(JobContactClickListener::class.java.simpleName +
                " needs to be implemented by parent activity")

        // A missing argument gives an empty string, so the lateinit field is always set here.
        phoneNumber = arguments?.getString(EXTRA_PHONE, "") ?: ""
        return inflater.inflate(R.layout.jobs_lib_contact_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.jobs_lib_phone_text).text = getString(R.string.jobs_lib_call_phone_number, phoneNumber)

        view.findViewById<LinearLayout>(R.id.call_layout).setOnClickListener {
            // Closes first; the dialog handed on is nullable, so listeners must cope with null.
            dismiss()
            jobContactClickListener?.onCallOptionSelected(dialog, phoneNumber)
        }

        view.findViewById<LinearLayout>(R.id.whatsapp_layout).setOnClickListener {
            dismiss()
            jobContactClickListener?.onWhatsAppOptionSelected(dialog, phoneNumber)
        }
    }
}
