/*
 * Shows a single-choice dialog for how a job repeats and reports the choice to the host activity
 * through RecurrenceDialogListener. show() passes the current Recurrence in the arguments, and
 * onCreate reads it back. onCreateDialog lists "do not repeat", the three predefined frequencies
 * and a personalized entry. When the current rule is not predefined, its text is added as a row
 * above them. Tapping the personalized row acts at once; every other choice takes effect when OK
 * is pressed.
 */
package info.obvobex.lib.jobs.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import info.obvobex.lib.jobs.R
import info.obvobex.lib.jobs.getRecurrenceText
import info.obvobex.lib.jobs.models.Recurrence

class RecurrenceDialog : DialogFragment() {
    interface RecurrenceDialogListener {
        fun onCustomRecurrenceSelected()
        fun onDefaultRecurrenceSelected(frequency: Int)
        fun onRemoveRecurrence()
    }

    private var currentRecurrence: Recurrence? = null
    /**
     * Set only when the attached context implements the interface; otherwise a choice dismisses
     * the dialog without any callback.
     */
    private var recurrenceDialogListener: RecurrenceDialogListener? = null
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is RecurrenceDialogListener) {
            recurrenceDialogListener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The safe cast leaves this null when the value is missing or is not a Recurrence, and
        // null is treated as having no recurrence.
        currentRecurrence = arguments?.getParcelable<Parcelable>(EXTRA_CURRENT_RECURRENCE) as? Recurrence
    }

    @Suppress("NestedBlockDepth")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Row of the "do not repeat" entry: 0 normally, and 1 once a custom rule has been inserted
        // above it.
        var doNotRepeatIndex = 0
        // mapOf keeps insertion order, so in the default list the value positions match rows 1 to
        // 3; the labels are also used to turn the OK choice back into a frequency.
        val repeatOptionsMap =
            mapOf(
                getString(R.string.weekdays) to Recurrence.FREQUENCY_WEEKDAYS,
                getString(R.string.weekly) to Recurrence.FREQUENCY_WEEKLY,
                getString(R.string.monthly) to
                    Recurrence.FREQUENCY_MONTHLY,
            )
        val optionsList =
            mutableListOf(
                getString(
                    R.string.do_not_repeat,
                ),
                getString(R.string.weekdays),
                getString(R.string.weekly),
                getString(R.string.monthly),
                getString(R.string.personalized),
            )
        var checkedIndex = 0
        currentRecurrence?.let {
            if (it.isPredefined()) {
                // Example: a predefined weekly rule is at index 1 among the map values, so row 2
                // is checked; a frequency not in the map gives -1 + 1 = 0, which checks the "do
                // not repeat" row.
                checkedIndex = repeatOptionsMap.values.indexOfFirst { freq -> freq == it.frequency } + 1
            } else {
                doNotRepeatIndex = 1
                checkedIndex = 0
                // The list becomes: custom text, do not repeat, weekdays, weekly, monthly,
                // personalized; row 0 is checked so the existing rule appears selected.
                optionsList.add(0, it.getRecurrenceText(requireContext())!!)
            }
        }

        return AlertDialog
            .Builder(requireContext())
            .setTitle(R.string.repeat)
            .setSingleChoiceItems(optionsList.toTypedArray(), checkedIndex) { dialog, position ->
                if (position == optionsList.size - 1) {
                    dialog.dismiss()
                    recurrenceDialogListener?.onCustomRecurrenceSelected()
                }
            }.setPositiveButton(android.R.string.ok) { dialog, _ ->
                val checkedPosition = (dialog as AlertDialog).listView.checkedItemPosition
                // Order matters here: the last row is tested before doNotRepeatIndex, and row 0
                // means "keep the custom rule" only when one was inserted.
                if (checkedPosition == optionsList.size - 1) {
                    dialog.dismiss()
                    recurrenceDialogListener?.onCustomRecurrenceSelected()
                } else if (checkedPosition == doNotRepeatIndex) {
                    recurrenceDialogListener?.onRemoveRecurrence()
                } else if (checkedPosition == 0 && currentRecurrence?.isPredefined() == false) {
                    dialog.dismiss()
                } else {
                    // The label of the checked row is looked up to get back its frequency
                    // constant.
                    val frequency =
                        repeatOptionsMap[optionsList[checkedPosition]]
                            ?: run {
                                dialog.dismiss()
                                null
                            }
                    recurrenceDialogListener?.onDefaultRecurrenceSelected(frequency!!)
                }
                dialog.dismiss()
            }.create()
    }

    companion object {
        private const val EXTRA_CURRENT_RECURRENCE = "extra_current_recurrence"

        fun show(
            fragmentManager: FragmentManager,
            recurrence: Recurrence?,
        ) {
            val dialog = RecurrenceDialog()

            val bundle = Bundle()
            // A null recurrence is stored too, and onCreate reads it back as having no current
            // rule.
            bundle.putParcelable(EXTRA_CURRENT_RECURRENCE, recurrence)
            dialog.arguments = bundle

            dialog.show(fragmentManager, "recurrence_dialog")
        }
    }
}
