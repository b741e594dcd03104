/*
 * Shows a one-field text dialog that reuses FormDialog's window setup but inflates its own layout
 * and reports the trimmed entry through its own callback. newInstance packs the default text,
 * title and input type into the arguments, and onViewCreated reads them back. The Save button
 * passes the value to the registered listener and then dismisses the dialog.
 */
package info.obvobex.lib.refuels.dialogs

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.AppCompatImageView
import info.obvobex.lib.refuels.R

class CustomDialog : FormDialog() {

    interface NotesDialogCallbacks {
        fun onFinishEdit(value: String)
    }

    /**
     * This is kept apart from FormDialog's callback, which this class never invokes, and it must
     * be set before Save is pressed or the value is dropped.
     */
    private var notesCallback: NotesDialogCallbacks? = null

    fun setNotesCallbackListener(listener: NotesDialogCallbacks) {
        this.notesCallback = listener
    }

    companion object {
        private const val TITLE = "title"
        private const val INPUT_TYPE = "input_type"
        /**
         * It holds the same key as FormDialog.MESSAGE, so both dialogs read their text from the
         * same argument name.
         */
        const val MESSAGE = "message"

        fun newInstance(
            defaultValue: String, title: String = "",
            inputType: Int = InputType.TYPE_CLASS_TEXT
        ): CustomDialog {
            val frag = CustomDialog()
            val args = Bundle()
            args.putString(MESSAGE, defaultValue)
            args.putString(TITLE, title)
            args.putInt(INPUT_TYPE, inputType)
            frag.arguments = args
            return frag
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.notes_dialog_layout, container, false)
    }

    /**
     * This does not call super, so FormDialog's currency and editor-action setup never runs here,
     * though its onActivityCreated window setup is still inherited.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        dialog?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        )

        this.view?.findViewById<EditText>(R.id.edtValue)?.also {
            val message = arguments?.getString(MESSAGE, "")
            it.setText(message)
            // The title names the value as the field's hint
            arguments?.getString(TITLE)?.takeIf { title -> title.isNotEmpty() }?.let { title -> it.hint = title }
            arguments?.getInt(INPUT_TYPE)?.let { type -> it.inputType = type }
        }

        this.view?.findViewById<AppCompatImageView>(R.id.imgClose)?.setOnClickListener {
            dialog?.dismiss()
        }

        this.view?.findViewById<Button>(R.id.btnSave)?.setOnClickListener {
            notesCallback?.also {
                val editText = this.view?.findViewById<EditText>(R.id.edtValue)
                // Unlike FormDialog, an empty or blank entry is still sent, as an empty string
                // after trimming.
                val valueStr: String = editText?.text.toString()
                it.onFinishEdit(valueStr.trim())
            }
            dialog?.dismiss()
        }
    }


}
