/*
 * Lets the user pick a recurrence frequency, interval and optional end date in an alert dialog,
 * then reports the choice to the hosting context. The recurrence given to show travels in the
 * fragment arguments and is copied into currentRecurrence in onCreate. onCreateDialog uses it to
 * fill the spinner, interval field and radio group. The date picker writes its pick back into
 * currentRecurrence, and the OK handler reads the widgets plus that end date before calling the
 * listener. The OK button stays disabled while the date option is checked but no date has been
 * chosen.
 */
package info.obvobex.lib.jobs.ui

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import info.obvobex.lib.jobs.R
import info.obvobex.lib.jobs.models.Recurrence
import java.util.Calendar
import java.util.Date
import org.joda.time.LocalDateTime

class CustomRecurrenceDialog : DialogFragment() {
    interface CustomRecurrenceDialogListener {
        fun onCustomRecurrenceSelected(frequency: Int, interval: Int, endDate: LocalDateTime?)
    }

    /**
     * Set only when the hosting context implements the interface; otherwise OK just closes the
     * dialog.
     */
    private var customRecurrenceDialogListener: CustomRecurrenceDialogListener? = null
    /**
     * Working copy shared by the widgets, the date picker callback and the OK handler.
     */
    private var currentRecurrence = Recurrence(0, 1, null, null)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is CustomRecurrenceDialogListener) customRecurrenceDialogListener = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null recurrence passed to show yields null here, so the defaults above stay.
        val recurrence = arguments?.getParcelable<Recurrence>(EXTRA_RECURRENCE)
        recurrence?.let {
            currentRecurrence.frequency = it.frequency
            currentRecurrence.interval = it.interval
            currentRecurrence.endDate = it.endDate
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val v = View.inflate(requireContext(), R.layout.jobs_lib_personalized_recurrence_dialog, null)
        val frequency = v.findViewById<Spinner>(R.id.recurrence_dialog_frequency)
        val interval = v.findViewById<EditText>(R.id.recurrence_dialog_interval)
        val date = v.findViewById<TextView>(R.id.recurrence_dialog_end_date)
        val radioGroup = v.findViewById<RadioGroup>(R.id.recurrence_dialog_radio_group)

        // Spinner positions are 0 daily, 1 weekly and 2 monthly; any other frequency is shown as
        // position 0.
        when (currentRecurrence.frequency) {
            Recurrence.FREQUENCY_WEEKLY -> frequency.setSelection(1)
            Recurrence.FREQUENCY_MONTHLY -> frequency.setSelection(2)
            else -> frequency.setSelection(0)
        }
        // Only a positive interval is shown; null or a value such as -1 shows "0", while 3 shows
        // "3".
        interval.setText(if (currentRecurrence.interval != null && currentRecurrence.interval!! > 0) currentRecurrence.interval.toString() else "0")

        if (currentRecurrence.endDate != null) {
            radioGroup.check(R.id.recurrence_dialog_radio_date)
            date.isEnabled = true
            date.text = currentRecurrence.endDate?.toString(DATE_FORMAT)
        } else {
            radioGroup.check(R.id.recurrence_dialog_radio_never)
            date.isEnabled = false
        }

        val dialog = AlertDialog.Builder(requireContext())
                .setView(v)
                .setPositiveButton(R.string.ok) { _, _ ->
                    // An empty interval is no choice: the dialog closes and the recurrence stays.
                    val selectedInterval = interval.text.toString().toIntOrNull() ?: return@setPositiveButton
                    val selectedFrequencyPosition = frequency.selectedItemPosition
                    // Reverses the spinner mapping; position 2, and any other position, maps to
                    // monthly.
                    val selectedFrequency: Int = when (selectedFrequencyPosition) {
                        0 -> Recurrence.FREQUENCY_DAILY
                        1 -> Recurrence.FREQUENCY_WEEKLY
                        else -> Recurrence.FREQUENCY_MONTHLY
                    }
                    // With "never" checked the end date is dropped, even if one was picked
                    // earlier.
                    val selectedEndDate: LocalDateTime? =
                            if (radioGroup.checkedRadioButtonId == R.id.recurrence_dialog_radio_never) null
                            else currentRecurrence.endDate
                    customRecurrenceDialogListener?.onCustomRecurrenceSelected(selectedFrequency, selectedInterval, selectedEndDate)
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> }
                .create()

        // Called only from listeners that run after the user touches the shown dialog.
        fun positiveEnabled(enabled: Boolean) { dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = enabled }
        // Computed once, when the dialog is built; it is the picker's starting date: the stored
        // end date, else today.
        val now = currentRecurrence.endDate ?: LocalDateTime.now()

        radioGroup.setOnCheckedChangeListener { _, id ->
            when (id) {
                R.id.recurrence_dialog_radio_never -> {
                    date.isEnabled = false
                    positiveEnabled(true)
                }
                R.id.recurrence_dialog_radio_date -> {
                    // With no end date yet, OK stays off until the picker callback below turns it
                    // back on.
                    if (currentRecurrence.endDate == null) positiveEnabled(false)
                    date.isEnabled = true
                }
            }

        }
        date.setOnClickListener {
            val datePickerDialog = DatePickerDialog(
                    requireContext(),
                    DatePickerDialog.OnDateSetListener { _, selectedYear, selectedMonth, selectedDate ->
                        val selectedDateCalendar = Calendar.getInstance()
                        // Hour and minute are set to 0; the calendar month is 0-based, like the
                        // picker's.
                        selectedDateCalendar.set(selectedYear, selectedMonth, selectedDate, 0, 0)
                        currentRecurrence.endDate = LocalDateTime.fromCalendarFields(selectedDateCalendar)
                        val end = v.findViewById<TextView>(R.id.recurrence_dialog_end_date)
                        end.text = currentRecurrence.endDate?.toString(DATE_FORMAT)
                        positiveEnabled(true)
                    },
                    now.year,
                    now.monthOfYear - 1,
                    now.dayOfMonth
            )
            // Days before the current time cannot be picked.
            datePickerDialog.datePicker.minDate = Date().time
            datePickerDialog.show()
        }

        return dialog
    }

    companion object {
        private const val DATE_FORMAT = "MMMM dd, yyyy"
        private const val EXTRA_RECURRENCE = "extra_recurrence"

        fun show(fragmentManager: FragmentManager, recurrence: Recurrence?) {
            val newFragment = CustomRecurrenceDialog()
            val bundle = Bundle()
            // A null recurrence is stored as null, so onCreate keeps the defaults.
            bundle.putParcelable(EXTRA_RECURRENCE, recurrence)
            newFragment.arguments = bundle
            newFragment.show(fragmentManager, "custom_recurrence_dialog")
        }
    }
}
