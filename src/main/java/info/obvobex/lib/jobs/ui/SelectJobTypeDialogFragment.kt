/*
 * Presents a full-screen dialog for choosing one JobType from a list carried in the fragment
 * arguments, marking the current choice with a tinted check icon. newInstance stores the list and
 * an optional current type. onViewCreated restores them and builds JobTypeAdapter, which keeps the
 * rows in the order given. A tap on a row moves the adapter's selection and refreshes both
 * affected rows. It then passes the type to the host activity if that activity implements
 * JobTypeSelectedListener, and closes the dialog.
 */
package info.obvobex.lib.jobs.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import info.obvobex.lib.jobs.R
import info.obvobex.lib.jobs.accentColor
import info.obvobex.lib.jobs.fetchColorResource
import info.obvobex.lib.jobs.models.JobType

class SelectJobTypeDialogFragment : DialogFragment() {

    /**
     * Null unless the host activity implements JobTypeSelectedListener; in that case a selection
     * just closes the dialog.
     */
    private var jobTypeSelectedListener: JobTypeSelectedListener? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        dialog?.window?.attributes?.windowAnimations = R.style.DialogStyle
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same style also drives the window animations set in onActivityCreated.
        setStyle(STYLE_NORMAL, R.style.DialogStyle)
    }

    override fun onStart() {
        super.onStart()
        // Makes the dialog window fill the screen once the fragment has started.
        dialog?.window?.setLayout(MATCH_PARENT, MATCH_PARENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val parent = requireActivity()
        // Picked up during view creation, before any row can be tapped.
        if (parent is JobTypeSelectedListener) jobTypeSelectedListener = parent
        return inflater.inflate(R.layout.fragment_select_job_type, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setBackgroundColor(backgroundColor())
        toolbar.setNavigationOnClickListener { dismiss() }

        val jobTypes = arguments?.getParcelableArrayList<JobType>(EXTRA_JOB_TYPES)
        val jobTypeSelected = arguments?.getParcelable<JobType>(EXTRA_JOB_TYPE_SELECTED)
        // If the list is missing or empty, no adapter is attached.
        if (jobTypes != null && jobTypes.isNotEmpty()) {
            val recyclerView: RecyclerView = requireView().findViewById(R.id.recyclerview)
            recyclerView.adapter = JobTypeAdapter(jobTypes, jobTypeSelected)
        }
    }

    private fun backgroundColor(): Int {
        val context = requireContext()
        return context.fetchColorResource(R.attr.colorPrimary)
    }


    /**
     * Unlike the status adapter, this one does not sort, so rows follow the caller's list order.
     */
    inner class JobTypeAdapter(private val jobTypes: List<JobType>, private var jobTypeSelected: JobType?) : RecyclerView.Adapter<JobTypeAdapter.ViewHolder>() {

        override fun getItemCount(): Int = jobTypes.size


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): JobTypeAdapter.ViewHolder {

            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.selectable_job_type_layout, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            val jobType = jobTypes[position]
            holder.name.text = jobType.name

            holder.selectedIcon.setColorFilter(requireContext().accentColor())
            // Compared by id so that a type unparcelled from the arguments matches the list item
            // it came from. A null selection leaves every check icon hidden.
            val isSelected = if (jobTypeSelected == null) false
            else (jobType.id == jobTypeSelected!!.id)
            holder.selectedIcon.visibility = if (isSelected) {

                View.VISIBLE
            } else {

                View.GONE
            }

            // The whole row view is the click target.
            holder.view.setOnClickListener {

                val previousJobTypeSelected = jobTypeSelected
                jobTypeSelected = jobType
                notifyItemChanged(position)

                // The result is -1 when nothing was selected before or the old id is absent; then
                // only the tapped row is refreshed.
                val pos = jobTypes.indexOfFirst { previousJobTypeSelected != null && it.id == previousJobTypeSelected.id }
                if (pos >= 0) notifyItemChanged(pos)

                // The listener is called before dismiss, while the fragment is still attached.
                jobTypeSelectedListener?.onJobTypeSelected(jobType)
                dismiss()
            }
        }

        inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

            val name: TextView = view.findViewById(R.id.selectable_job_name)
            val selectedIcon: ImageView = view.findViewById(R.id.selectable_job_checked)
        }
    }

    companion object {

        const val TAG = "select_job_type"

        private const val EXTRA_JOB_TYPES = "job_types"
        private const val EXTRA_JOB_TYPE_SELECTED = "job_type_selected"

        /**
         * jobTypes is copied to an ArrayList because putParcelableArrayList requires that type. A
         * null jobTypeSelected means nothing starts checked.
         */
        fun newInstance(jobTypes: List<JobType>, jobTypeSelected: JobType?): SelectJobTypeDialogFragment {

            val fragment = SelectJobTypeDialogFragment()
            val bundle = Bundle().apply {
                putParcelableArrayList(EXTRA_JOB_TYPES, ArrayList(jobTypes))
                putParcelable(EXTRA_JOB_TYPE_SELECTED, jobTypeSelected)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * The host activity implements this to receive the chosen type.
     */
    interface JobTypeSelectedListener {

        fun onJobTypeSelected(jobType: JobType)
    }

}
