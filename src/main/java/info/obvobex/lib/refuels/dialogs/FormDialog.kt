/*
 * Shows a full-screen dialog for entering a single value, by default a decimal amount next to a
 * currency symbol. newInstance stores the message, currency flag and input type in the arguments.
 * onViewCreated applies these to the inflated layout and wires up Done, Save and Close, and
 * onActivityCreated then sizes the window and clears its background. A non-empty entry goes
 * unchanged to the listener set through setCallbackListener. Save and Close always dismiss the
 * dialog, while Done dismisses it only when text is present.
 */
package info.obvobex.lib.refuels.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.DialogFragment
import info.obvobex.lib.auth.AuthApiClient
import info.obvobex.lib.refuels.R

open class FormDialog : DialogFragment() {

    interface FormDialogCallbacks {
        fun onFinishEdit(value: String)
    }

    companion object {
        const val SHOW_CURRENCY = "show_currency"
        const val MESSAGE = "message"
        const val INPUT_TYPE = "input_type"

        fun newInstance(
            message: String,
            showCurrency: Boolean = true,
            inputType: Int = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        ): FormDialog {
            val frag = FormDialog()
            val args = Bundle()
            args.putString(MESSAGE, message)
            args.putBoolean(SHOW_CURRENCY, showCurrency)
            args.putInt(INPUT_TYPE, inputType)
            frag.arguments = args
            return frag
        }
    }

    /**
     * This stays null until setCallbackListener is called, and without it entries are dropped,
     * though Save still closes the dialog.
     */
    private var callback: FormDialogCallbacks? = null

    open fun setCallbackListener(listener: FormDialogCallbacks) {
        this.callback = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.price_dialog_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        dialog?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        )

        this.view?.findViewById<TextView>(R.id.txtFormMessage)?.also {
            val message = arguments?.getString(MESSAGE, "")
            it.text = message
        }

        if (arguments?.getBoolean(SHOW_CURRENCY) == true) {
            // The symbol comes from the application's preferences only when the application class
            // is an AuthApiClient, and otherwise "$" is shown.
            val currencySymbol = if (requireContext().applicationContext is AuthApiClient) {
                (requireContext().applicationContext as AuthApiClient).stsaPrefs.currencySymbol
            } else {
                "$"
            }
            this.view?.findViewById<TextView>(R.id.txtCurrencySymbol)?.text = currencySymbol
        } else {
            // With the currency flag off, the symbol view is removed from the layout rather than
            // left blank.
            this.view?.findViewById<TextView>(R.id.txtCurrencySymbol)?.visibility = View.GONE
        }


        this.view?.findViewById<EditText>(R.id.edtValue)?.also {
            // The text-with-capitals fallback applies only when arguments are null, because
            // arguments that lack the key yield 0 from getInt.
            it.inputType = arguments?.getInt(INPUT_TYPE) ?: (InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
        }

        this.view?.findViewById<EditText>(R.id.edtValue)
            ?.setOnEditorActionListener { tv, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Notify as soon as the user presses done with a non-empty value
                    if (!TextUtils.isEmpty(tv.text)) {
                        callback?.onFinishEdit(tv.text.toString())
                        dialog?.dismiss()
                        return@setOnEditorActionListener true
                    }
                }
                // Returning false for other actions, or for empty text, leaves the key to the
                // default editor handling, so the dialog stays open.
                return@setOnEditorActionListener false
            }

        this.view?.findViewById<AppCompatImageView>(R.id.imgClose)?.setOnClickListener {
            dialog?.dismiss()
        }

        this.view?.findViewById<Button>(R.id.btnSave)?.setOnClickListener {
            // Empty text skips the callback, but the dialog is still dismissed, so Save acts as a
            // cancel when nothing has been typed.
            if (!TextUtils.isEmpty(this.view?.findViewById<EditText>(R.id.edtValue)?.text)) {
                callback?.onFinishEdit(
                    this.view?.findViewById<EditText>(R.id.edtValue)?.text.toString()
                )
            }
            dialog?.dismiss()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.also {
            // Setting the status bar colour needs API 21, which is why the version check is here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                it.window?.statusBarColor = Color.RED
            // Matching the parent on both axes, together with the transparent background, lets the
            // inflated layout fill the screen instead of the default dialog frame.
            it.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            it.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

}
