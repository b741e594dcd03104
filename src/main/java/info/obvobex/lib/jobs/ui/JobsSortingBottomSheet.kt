/*
 * Shows a bottom sheet for choosing how jobs are sorted (by time, distance or status) and reports
 * the choice to the hosting activity. newInstance stores two arguments: the current option and
 * whether distance is offered. onCreateView looks for the listener on the context and inflates the
 * layout. onViewCreated reads the arguments, hides the distance row when it is off, tints the
 * current option with the theme accent, and wires each row to dismiss the sheet and call the
 * matching listener method.
 */
package info.obvobex.lib.jobs.ui

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import info.obvobex.lib.jobs.R
import info.obvobex.lib.jobs.models.SortingOption
import info.obvobex.lib.jobs.utils.ColorUtils
import info.obvobex.lib.log.LogModule
import info.obvobex.lib.log.Logger

class JobsSortingBottomSheet : BottomSheetDialogFragment() {
    /**
     * Callbacks the host activity implements; each one receives the fragment's dialog at click
     * time, typed as a nullable Dialog.
     */
    interface JobSortingClickListener {
        fun onTimeSelected(dialog: Dialog?)
        fun onDistanceSelected(dialog: Dialog?)
        fun onStatusSelected(dialog: Dialog?)
    }

    /**
     * Stays null when the context does not implement the interface, and then tapping a row only
     * dismisses the sheet.
     */
    private var jobSortingClickListener: JobSortingClickListener? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle must run before the dialog is created, which is why it is called in onCreate
        // rather than later.
        setStyle(STYLE_NORMAL, R.style.JobsBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val context = requireContext()
        // The listener is taken only from the context, so a parent fragment that implements the
        // interface is not picked up.
        if (context is JobSortingClickListener) {
            jobSortingClickListener = context
        } else {
            // The warning is logged only when the context is a LogModule; for any other context
            // the when yields null and the safe call skips logging.
            when (context) {
                is LogModule -> context.logger
                else -> null
            }?.w(JobSortingClickListener::class.java.simpleName + " needs to be implemented by parent activity")
        }
        return inflater.inflate(R.layout.jobs_lib_order_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        val colorAccent = ColorUtils.getColorAttribute(context, R.attr.colorAccent)
        // requireArguments throws if the sheet was created without arguments, so build it through
        // newInstance; a missing key falls back to HOUR.
        var currentSortOption = SortingOption.valueOf(
            requireArguments().getString(EXTRA_CURRENT_SORT_OPTION, SortingOption.HOUR.toString()),
        )
        val enableDistanceOption = requireArguments().getBoolean(EXTRA_ENABLE_DISTANCE_OPTION, false)
        // When distance is off, a saved DISTANCE choice is shown as HOUR so the highlighted row is
        // never a hidden one; the stored argument itself is left unchanged.
        if (!enableDistanceOption) {
            val distanceLayout = view.findViewById<LinearLayout>(R.id.distance_layout)
            distanceLayout.visibility = View.GONE
            if (currentSortOption == SortingOption.DISTANCE) {
                currentSortOption = SortingOption.HOUR
            }
        }
        // Only the current option's icon and label get the accent color; the other rows keep the
        // colors from the layout, and the else branch highlights nothing.
        when (currentSortOption) {
            SortingOption.DISTANCE -> {
                val distanceIcon = view.findViewById<ImageView>(R.id.jobs_lib_distance_icon)
                distanceIcon.setColorFilter(colorAccent)
                val distanceText = view.findViewById<TextView>(R.id.jobs_lib_distance_text)
                distanceText.setTextColor(colorAccent)
            }
            SortingOption.STATUS -> {
                val statusIcon = view.findViewById<ImageView>(R.id.jobs_lib_status_icon)
                statusIcon.setColorFilter(colorAccent)
                val statusText = view.findViewById<TextView>(R.id.jobs_lib_status_text)
                statusText.setTextColor(colorAccent)
            }
            SortingOption.HOUR -> {
                val timeIcon = view.findViewById<ImageView>(R.id.jobs_lib_time_icon)
                timeIcon.setColorFilter(colorAccent)
                val timeText = view.findViewById<TextView>(R.id.jobs_lib_time_text)
                timeText.setTextColor(colorAccent)
            }
            else -> Unit
        }
        // Each row dismisses the sheet first and then notifies the listener, which decides how to
        // re-sort.
        view.findViewById<LinearLayout>(R.id.time_layout).setOnClickListener {
                dismiss()
                jobSortingClickListener?.onTimeSelected(dialog)
            }
        view.findViewById<LinearLayout>(R.id.distance_layout).setOnClickListener {
                dismiss()
                jobSortingClickListener?.onDistanceSelected(dialog)
            }
        view.findViewById<LinearLayout>(R.id.status_layout).setOnClickListener {
                dismiss()
                jobSortingClickListener?.onStatusSelected(dialog)
            }
    }

    companion object {
        private const val EXTRA_CURRENT_SORT_OPTION = "current_sort_option"
        private const val EXTRA_ENABLE_DISTANCE_OPTION = "enable_distance_option"
        @JvmStatic
        fun newInstance(
            currentSortingOption: SortingOption,
            enableDistance: Boolean,
        ): JobsSortingBottomSheet {
            val bottomSheet = JobsSortingBottomSheet()
            val args = Bundle()
            // The option is stored in its string form and read back with SortingOption.valueOf, so
            // the two conversions must stay in step.
            args.putString(EXTRA_CURRENT_SORT_OPTION, currentSortingOption.toString())
            args.putBoolean(EXTRA_ENABLE_DISTANCE_OPTION, enableDistance)
            bottomSheet.arguments = args
            return bottomSheet
        }
    }
}
