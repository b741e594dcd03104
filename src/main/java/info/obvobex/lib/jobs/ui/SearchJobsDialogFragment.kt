/*
 * Shows a full-screen search dialog over the jobs list. Each text change in the search field goes
 * to SearchJobsViewModel, and that view model's LiveData streams drive the results list, the
 * empty-state message and the clear button. The observers are bound to the view lifecycle, so
 * setUpViewModel has to run from onViewCreated, once the views exist. Tapping a result dismisses
 * the dialog and opens a job screen chosen by whether the job is active under the current
 * statuses. The keyboard is shown when the view is created and hidden again when the dialog is
 * dismissed.
 */
package info.obvobex.lib.jobs.ui

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.doOnTextChanged
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import info.obvobex.lib.jobs.ClosedJobActivity
import info.obvobex.lib.jobs.JobActivity
import info.obvobex.lib.jobs.R
import info.obvobex.lib.jobs.ViewModelFactory
import info.obvobex.lib.jobs.adapters.JobsAdapter
import info.obvobex.lib.jobs.adapters.JobsListClickListener
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.SortingOption
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.textResource

class SearchJobsDialogFragment : DialogFragment(), JobsListClickListener {

    companion object {
        const val TAG = "SearchJobsDialogFragmentTag"
    }

    /**
     * Created on first use in onViewCreated, because requireContext() throws while the fragment is
     * not yet attached.
     */
    private val jobsAdapter: JobsAdapter by lazy {
        JobsAdapter(requireContext(), this, null, JobsAdapter.Orientation.DESC)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Window animations are set here rather than in onCreate because the dialog and its window
        // exist only after onCreate has run.
        dialog?.window?.apply {
            attributes?.windowAnimations = R.style.DialogStyle
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.DialogStyle)
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart, when the dialog window exists, so the search screen covers the whole
        // display in both directions.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_jobs_search_dialog, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            dismiss()
        }
        requireView().findViewById<RecyclerView>(R.id.jobs_search_recyclerview).apply {
            adapter = jobsAdapter
        }
        val editText = requireView().findViewById<EditText>(R.id.jobs_search_edittext)
        // Opens the keyboard on the search field so the user can type right away.
        forceShowKeyboard(editText, requireContext())
        requireView().findViewById<ImageButton>(R.id.jobs_search_close_search).setOnClickListener {
            // Setting the text fires the doOnTextChanged listener added in setUpViewModel, so
            // clearing also sends an empty query to the view model and hides this button.
            editText.setText("")
        }
        setUpViewModel()
    }

    private fun setUpViewModel() {
        val viewModel: SearchJobsViewModel = activity?.application?.let {
            // The view model is scoped to this fragment, so it survives configuration changes
            // while the dialog stays open.
            ViewModelProvider(this, ViewModelFactory(it, null, null)).get(SearchJobsViewModel::class.java)
        } ?: run {
            throw IllegalArgumentException("getViewModel has to be called after fragment is attached to activity")
        }
        // True shows the start prompt and false switches the same message area to the no-results
        // art. Whether that area is visible depends only on the search results.
        viewModel.initialMessageEnabled.observe(viewLifecycleOwner) { enabled ->
            enableStartMessage(enabled)
        }
        viewModel.jobStatuses.observe(viewLifecycleOwner) {
            jobsAdapter.setJobStatuses(it)
        }
        // An empty list shows the message area, which holds either the start prompt or the
        // no-results text depending on initialMessageEnabled. A non-empty list hides it, and the
        // adapter always gets the list.
        viewModel.jobsSearchResult.observe(viewLifecycleOwner) {
            Log.d("JOBS_SEARCH", "Result: ${it.size}")
            if (it.isEmpty()) {
                showMessage()
            } else {
                hideMessage()
            }
            jobsAdapter.setData(it)
        }
        viewModel.showClearButton.observe(viewLifecycleOwner) {
            // INVISIBLE keeps the button's layout space reserved while it is hidden.
            requireView().findViewById<View>(R.id.jobs_search_close_search).visibility =
                if (!it) View.INVISIBLE else View.VISIBLE
        }
        // Every change, including deletions and the clear button's reset, reaches
        // updateSearchQuery.
        requireView().findViewById<TextView>(R.id.jobs_search_edittext)
            .doOnTextChanged { text, _, _, _ -> viewModel.updateSearchQuery(text?.toString()) }
    }

    /**
     * Only swaps the image and title. showMessage and hideMessage control whether the area is
     * visible.
     */
    private fun enableStartMessage(enabled: Boolean) {
        if (enabled) {
            requireView().findViewById<ImageView>(R.id.jobs_search_message_image)
                .setImageResource(R.drawable.ic_searching_person)
            requireView().findViewById<TextView>(R.id.jobs_search_message_title)
                .textResource = R.string.jobs_search_start_title
        } else {
            requireView().findViewById<ImageView>(R.id.jobs_search_message_image)
                .setImageResource(R.drawable.ic_no_results_person)
            requireView().findViewById<TextView>(R.id.jobs_search_message_title)
                .textResource = R.string.jobs_search_no_results_title
        }
    }

    private fun showMessage() {
        requireView().findViewById<View>(R.id.jobs_search_message_layout).visibility = View.VISIBLE
    }

    private fun hideMessage() {
        requireView().findViewById<View>(R.id.jobs_search_message_layout).visibility = View.GONE
    }

    override fun onJobClicked(job: Job) {
        dialog?.dismiss()
        // Active jobs, judged by the statuses the adapter last received, open JobActivity and
        // others open ClosedJobActivity. Both get the job under JobActivity.EXTRA_JOB.
        val intent =
            if (job.isActive(jobsAdapter.jobStatuses)) requireActivity().intentFor<JobActivity>() else requireActivity().intentFor<ClosedJobActivity>()
        intent.putExtra(JobActivity.EXTRA_JOB, job)
        startActivityForResult(intent, 1)
    }

    override fun onSortClicked(currentSortingOption: SortingOption) {
        // do nothing
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Hides the keyboard that onViewCreated opened, whether the dialog closes through the
        // toolbar, a job click or the back action.
        val editText = requireView().findViewById<EditText>(R.id.jobs_search_edittext)
        hideSoftKeyboard(editText, requireContext())
    }
}
