/*
 * Shows a full-screen dialog that lists the job statuses passed in the fragment arguments and
 * marks the one whose id matches the current selection. newInstance puts the list and an optional
 * current status into the arguments bundle. onViewCreated reads them back and gives them to the
 * inner JobStatusAdapter, which sorts its own copy and binds each row. Tapping a row moves the
 * adapter's selection and redraws the old and new rows. It then reports the status to the host
 * activity if that activity implements JobStatusSelectedListener, and dismisses the dialog.
 */
package info.obvobex.lib.jobs.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import info.obvobex.lib.jobs.JobStatus
import info.obvobex.lib.jobs.R
import info.obvobex.lib.jobs.accentColor
import info.obvobex.lib.jobs.fetchColorResource
import info.obvobex.lib.jobs.parseColor
import info.obvobex.lib.jobs.sort

class SelectJobStatusDialogFragment : DialogFragment() {


    /**
     * Set in onCreateView only when the host activity implements the interface. Otherwise it stays
     * null, so a tap still dismisses the dialog but reports nothing.
     */
    private var jobStatusSelectedListener: JobStatusSelectedListener? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The window animations come from the same style that onCreate passes to setStyle.
        dialog?.window?.attributes?.windowAnimations = R.style.DialogStyle
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run before the dialog is created, which is why it is called in onCreate.
        setStyle(STYLE_NORMAL, R.style.DialogStyle)
    }

    override fun onStart() {
        super.onStart()
        // Widens the dialog window to fill the screen; the dialog and its window exist by the time
        // the fragment starts.
        dialog?.window?.setLayout(MATCH_PARENT, MATCH_PARENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val parent = requireActivity()
        if (parent is JobStatusSelectedListener) jobStatusSelectedListener = parent
        return inflater.inflate(R.layout.fragment_select_job_type, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setBackgroundColor(backgroundColor())
        toolbar.setNavigationOnClickListener { dismiss() }

        val jobStatuses = arguments?.getParcelableArrayList<JobStatus>(EXTRA_JOB_STATUSES)
        val jobStatusSelected = arguments?.getParcelable<JobStatus>(EXTRA_JOB_STATUS_SELECTED)
        // If the list is missing or empty, the RecyclerView gets no adapter and the dialog shows
        // only the toolbar.
        if (jobStatuses != null && jobStatuses.isNotEmpty()) {
            val recyclerView: RecyclerView = requireView().findViewById(R.id.recyclerview)
            recyclerView.adapter = JobStatusAdapter(jobStatuses, jobStatusSelected)
        }

    }

    private fun backgroundColor(): Int {

        val context = requireContext()
        return context.fetchColorResource(R.attr.colorPrimary)
    }

    /**
     * Keeps the current selection itself so rows can be restyled on a tap. It is inner so it can
     * reach the fragment's requireContext, listener and dismiss.
     */
    inner class JobStatusAdapter(jobStatuses: List<JobStatus>, private var jobStatusSelected: JobStatus?) : RecyclerView.Adapter<JobStatusAdapter.ViewHolder>() {

        /**
         * Positions index this sorted list, not the order the caller supplied.
         */
        private val jobStatuses = jobStatuses.sort()

        override fun getItemCount(): Int = jobStatuses.size


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): JobStatusAdapter.ViewHolder {

            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.selectable_job_status_layout, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            val jobStatus = jobStatuses[position]


            // Matches by id rather than object equality, so a status restored from the bundle
            // still matches its row. With no selection, every row shows as unselected.
            val isSelected = if (jobStatusSelected == null) false
            else (jobStatus.id == jobStatusSelected!!.id)
            holder.name.text = jobStatus.name

            holder.selectedIcon.setColorFilter(requireContext().accentColor())
            holder.selectedIcon.visibility = if (isSelected) {

                View.VISIBLE
            } else {

                View.GONE
            }

            // Converts the status's colour value to a colour int against the current context and
            // uses it to tint the status icon.
            val statusColor = jobStatus.color.parseColor(requireContext())
            holder.statusIcon.setColorFilter(statusColor)

            // The background drawable switches with the selection state, together with the check
            // icon's visibility.
            holder.clickableLayout.setBackgroundResource(
                if (isSelected) R.drawable.selectable_job_status_selected
                else R.drawable.selectable_job_status_not_selected
            )

            // The click handler uses the position captured when this row was bound.
            holder.clickableLayout.setOnClickListener {

                val previousJobStatusSelected = jobStatusSelected
                jobStatusSelected = jobStatus
                notifyItemChanged(position)

                // Finds the previously selected row by id; the result is -1 when nothing was
                // selected or that id is not in the list. Example: with three rows, an old
                // selection at index 2 and a tap on index 0, rows 0 and 2 are both refreshed.
                val pos = jobStatuses.indexOfFirst { previousJobStatusSelected != null && it.id == previousJobStatusSelected.id }
                if (pos >= 0) notifyItemChanged(pos)

                jobStatusSelectedListener?.onJobStatusSelected(jobStatus)
                // Dismisses immediately after reporting, so the refreshed rows are only seen
                // briefly.
                dismiss()
            }
        }

        inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

            val statusIcon: ImageView = view.findViewById(R.id.selectable_job_status_icon)
            val name: TextView = view.findViewById(R.id.selectable_job_status_name)
            val selectedIcon: ImageView = view.findViewById(R.id.selectable_job_status_checked)
            val clickableLayout: LinearLayout = view.findViewById(R.id.selectable_job_status_layout)
        }
    }

    companion object {

        const val TAG = "select_job_status"

        private const val EXTRA_JOB_STATUSES = "job_statuses"
        private const val EXTRA_JOB_STATUS_SELECTED = "job_status_selected"

        /**
         * Copies the list into an ArrayList because the bundle's parcelable-list setter takes that
         * type. currentJobStatus may be null, in which case no row starts selected.
         */
        fun newInstance(jobStatuses: List<JobStatus>, currentJobStatus: JobStatus?): SelectJobStatusDialogFragment {

            val fragment = SelectJobStatusDialogFragment()
            val bundle = Bundle().apply {
                putParcelableArrayList(EXTRA_JOB_STATUSES, ArrayList(jobStatuses))
                putParcelable(EXTRA_JOB_STATUS_SELECTED, currentJobStatus)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * The host activity implements this to receive the chosen status.
     */
    interface JobStatusSelectedListener {fun onJobStatusSelected(jobStatus: JobStatus)}
}
