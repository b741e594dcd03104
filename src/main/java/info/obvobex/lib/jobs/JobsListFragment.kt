/*
 * Shows one period's jobs in a RecyclerView and keeps the adapter, a ViewModel, stored sort
 * settings and the host activity in step. The fragment arguments written by newInstance are read
 * in setUp, which builds the adapter with the sort option stored for this fragment id. It then
 * creates the ViewModel with the date range, whose LiveData feeds jobs, job statuses and the
 * refresh spinner into the adapter and views. The adapter calls back here for clicks, sort
 * requests, drag starts and reorders, and reorders are stored through the ViewModel. onCreateView
 * must run initModules before setUp, and the receiver registered in onResume is removed in
 * onPause.
 */
package info.obvobex.lib.jobs

import android.Manifest
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.ScaleAnimation
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.airbnb.lottie.LottieAnimationView

import info.obvobex.formslib.repository.FormsModule
import info.obvobex.lib.auth.AuthApiClient
import info.obvobex.lib.jobs.adapters.Item
import info.obvobex.lib.jobs.adapters.JobDragListener
import info.obvobex.lib.jobs.adapters.JobsAdapter
import info.obvobex.lib.jobs.adapters.JobsListClickListener
import info.obvobex.lib.jobs.adapters.JobsUpdateListener
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.SortingOption
import info.obvobex.lib.jobs.repository.JobsModule
import info.obvobex.lib.jobs.ui.JobsSortingBottomSheet
import info.obvobex.lib.log.LogModule
import info.obvobex.lib.log.Logger
import info.obvobex.lib.pois.PoisModule

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

import org.jetbrains.anko.intentFor

/**
 * The three listener interfaces let the adapter and drag callback report taps, sort requests, drag
 * starts and the new order back to this fragment.
 */
class JobsListFragment : Fragment(), JobsListClickListener, JobDragListener, JobsUpdateListener {

    companion object {
        const val EXTRA_JOB = "extra_job"
        /**
         * onActivityResult uses this request code to pick out results from JobActivity.
         */
        const val REQUEST_JOB = 1
        private const val REQUEST_PERMISSION_LOCATION = 100
        private const val EXTRA_FRAGMENT_ID = "extra_id"
        private const val EXTRA_START_TIME = "extra_start_time"
        private const val EXTRA_END_TIME = "extra_end_time"
        private const val EXTRA_ERROR_MESSAGE = "extra_error_message"
        private const val EXTRA_SHOW_COUNTER = "extra_show_counter"
        private const val EXTRA_SHOW_ADD_JOB_SUGGESTION = "extra_show_add_job_suggestion"
        private const val EXTRA_SHOW_SORTING_BUTTON = "extra_show_sorting_button"
        private const val EXTRA_ORIENTATION = "extra_orientation"
        /**
         * Both dates are stored only as a pair. For example, a start date with a null end date
         * stores neither, so setUp reads null for both and the ViewModel gets no range.
         */
        fun newInstance(
            fragmentId: Int,
            startDate: String?,
            endDate: String?,
            emptyMessage: String?,
            showAddJobSuggestion: Boolean = false,
            orientation: JobsAdapter.Orientation = JobsAdapter.Orientation.ASC,
            showCounter: Boolean = true,
            showSortingButton: Boolean = false
        )
                : JobsListFragment {
            val fragment = JobsListFragment()
            val bundle = Bundle()
            bundle.putInt(EXTRA_FRAGMENT_ID, fragmentId)
            bundle.putString(EXTRA_ERROR_MESSAGE, emptyMessage)
            bundle.putBoolean(EXTRA_SHOW_ADD_JOB_SUGGESTION, showAddJobSuggestion)
            bundle.putSerializable(EXTRA_ORIENTATION, orientation)
            bundle.putBoolean(EXTRA_SHOW_COUNTER, showCounter)
            bundle.putBoolean(EXTRA_SHOW_SORTING_BUTTON, showSortingButton)
            if (startDate != null && endDate != null) {
                bundle.putString(EXTRA_START_TIME, startDate)
                bundle.putString(EXTRA_END_TIME, endDate)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    private lateinit var authApiClient: AuthApiClient
    private lateinit var jobsModule: JobsModule
    private lateinit var jobsListViewModel: JobsListViewModel

    private var fragmentId = 0
    private var startDate: String? = null
    private var endDate: String? = null
    private var itemTouch: ItemTouchHelper? = null
    private var mJobsCountListener: JobsCountListener? = null
    private var hasRequestedLocationPermission = false
    private var showAddJobSuggestion = false
    private var showSortingButton = false
    private var logger: Logger? = null
    private val prefsScope = MainScope()
    private var showCounter = true
    private var emptyMessage: String = ""

    private lateinit var mAdapter: JobsAdapter

    /**
     * Resolves all dependencies from the application object. The logger is optional and stays null
     * without LogModule, while the require throws IllegalArgumentException unless all four
     * interfaces are implemented, so the casts after it cannot fail.
     */
    private fun initModules() {
        val application = requireContext().applicationContext
        logger = (application as? LogModule)?.logger
        require(
            application is JobsModule
                    && application is PoisModule
                    && application is FormsModule
                    && application is AuthApiClient
        ) {
            "Must implement ${JobsModule::class.simpleName}, ${PoisModule::class.simpleName} and ${AuthApiClient::class.simpleName} in your application class"
        }
        jobsModule = application as JobsModule
        authApiClient = application as AuthApiClient
    }

    /**
     * Bundle.getInt and getBoolean return 0 or false for a missing key, so the elvis defaults only
     * apply when there are no arguments at all. newInstance always writes these keys.
     */
    private fun setUp() {
        fragmentId = arguments?.getInt(EXTRA_FRAGMENT_ID) ?: 0
        startDate = arguments?.getString(EXTRA_START_TIME)
        endDate = arguments?.getString(EXTRA_END_TIME)
        showCounter = arguments?.getBoolean(EXTRA_SHOW_COUNTER) ?: true
        showSortingButton = arguments?.getBoolean(EXTRA_SHOW_SORTING_BUTTON) ?: false

        // newInstance stores a null message as null, and getString then returns null, so a null
        // emptyMessage falls back to the default string resource.
        emptyMessage =
            arguments?.getString(EXTRA_ERROR_MESSAGE)
                ?: getString(R.string.no_jobs_for_this_period)

        showAddJobSuggestion = arguments?.getBoolean(EXTRA_SHOW_ADD_JOB_SUGGESTION) ?: false
        val orientation =
            arguments?.getSerializable(EXTRA_ORIENTATION) as? JobsAdapter.Orientation
                ?: JobsAdapter.Orientation.ASC

        // The sort option is keyed by fragmentId, so each list keeps its own sorting; setSorting
        // writes the same key.
        val lastSorting = jobsModule.jobsRepository.lastSortingOptionForKey(fragmentId)
        mAdapter = JobsAdapter(
            requireContext(),
            this, this, orientation, showSortingButton, lastSorting
        )

        // Must come after mAdapter is assigned, because the observers registered there call into
        // the adapter.
        setUpViewModels()
    }

    /**
     * The count listener is set only when the host context implements JobsCountListener; otherwise
     * bindJobs reports no counts.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is JobsCountListener) {
            mJobsCountListener = context
        }
    }

    /**
     * ViewModelProvider scopes the ViewModel to this fragment, so an existing instance is reused
     * and the factory's dates only take effect when it is first created. LiveData delivers to
     * viewLifecycleOwner only once the view is started, so the requireView() calls in the
     * observers find a view.
     */
    private fun setUpViewModels() {
        val fragmentActivity = requireNotNull(activity) {
            "getViewModel has to be called after fragment is attached to activity"
        }
        val application = fragmentActivity.application
        val viewModelFactory = ViewModelFactory(
            application, startDate, endDate
        )
        jobsListViewModel = ViewModelProvider(this, viewModelFactory)
            .get(JobsListViewModel::class.java)

        jobsListViewModel.jobStatuses.observe(viewLifecycleOwner) {
            mAdapter.setJobStatuses(it)
        }

        jobsListViewModel.jobs.observe(viewLifecycleOwner) {
            bindJobs(it)
        }

        jobsListViewModel.swipeRefreshProgressVisible.observe(viewLifecycleOwner) {
            // A null value is treated as not refreshing.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                it ?: false
        }


    }

    /**
     * An empty list only swaps the RecyclerView for the empty message layout; the adapter keeps
     * its previous data while hidden. The count is still reported when it is zero.
     */
    private fun bindJobs(fragmentJobs: List<Item.JobItem>) {
        val hasJobs = fragmentJobs.isNotEmpty()
        if (hasJobs) {
            mAdapter.setData(fragmentJobs)
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.emptyListMessageLayout).visibility =
                View.GONE
        } else {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.emptyListMessageLayout).visibility =
                View.VISIBLE
        }
        if (showCounter) {
            mJobsCountListener?.onJobsCountChanged(fragmentId, fragmentJobs.size)
        }
    }

    /**
     * initModules has to come first because setUp reads jobsModule.jobsRepository.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        initModules()
        setUp()
        return inflater.inflate(R.layout.jobs_lib_fragment_active_jobs, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.txtNoJobs).text = emptyMessage
        // The suggestion layout is shown only when the caller asked for it and the auth prefs
        // allow creating jobs. onDestroyView cancels this coroutine's children.
        prefsScope.launch {
            val stsaPrefs = authApiClient.stsaPrefs
            requireView().findViewById<View>(R.id.addJobsSuggestionLayout).visibility =
                if (showAddJobSuggestion && stsaPrefs.jobsCreate) View.VISIBLE else View.GONE
        }
        val mLayoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = mLayoutManager
        val dividerItemDecoration = DividerItemDecoration(
            requireView().findViewById<RecyclerView>(R.id.recyclerView).context,
            mLayoutManager.orientation
        )
        ContextCompat.getDrawable(requireContext(), R.drawable.divider_horizontal)?.let {
            dividerItemDecoration.setDrawable(it)
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
            dividerItemDecoration
        )

        val swipeRefreshLayout = requireView().findViewById<View>(R.id.swipeRefreshLayout)
        // The drag callback reorders items through the adapter and gets the swipe refresh layout
        // and this fragment as listener.
        val simpleItemTouchCallback = DragJobItemCallback(
            mAdapter, swipeRefreshLayout, this
        )
        // The helper is kept in a field so onStartDrag can begin a drag when the adapter's handle
        // is touched.
        itemTouch = ItemTouchHelper(simpleItemTouchCallback)

        itemTouch?.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.recyclerView))

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setColorSchemeColors(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.colorAccent
                )
            )
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnRefreshListener {
                // Pull to refresh only asks the ViewModel to reload. The spinner is turned off by
                // the swipeRefreshProgressVisible observer, not here.
                jobsListViewModel.updateJobs()
            }
    }

    /**
     * Turns the dragged order into a map from each job's localId to its new position. For example,
     * [job with localId 7, job with localId 3] becomes {7=0, 3=1}. If a localId occurs twice,
     * toMap keeps the later index.
     */
    override fun onJobsUpdated(jobs: List<Job>) {
        logger?.v("Updated jobs order $jobs")
        val jobsOrder = jobs.mapIndexed { index, job -> job.localId to index }.toMap()
        logger?.v("Jobs order to store $jobsOrder")
        jobsListViewModel.storeJobsSorting(jobsOrder)
    }

    override fun onDestroyView() {
        // Drops the helper tied to the old RecyclerView so onStartDrag does nothing until a new
        // view sets it again.
        itemTouch = null
        // Cancels the pending preference read so it does not call requireView() after the view is
        // gone. Only the children, as a recreated view launches in this scope again.
        prefsScope.coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
        itemTouch?.startDrag(viewHolder)
    }

    /**
     * The receiver is registered here and unregistered in onPause, so job updates from
     * notifications are handled only while the fragment is resumed.
     */
    override fun onResume() {
        // Not exported: only the app itself sends it. The flag exists from API 33; before it, the
        // app's signature permission, which only the app holds, stands in (androidx.core 1.6 has
        // no ContextCompat.registerReceiver).
        val filter = IntentFilter(JobsModule.JOB_FROM_NOTIFICATION_ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requireActivity().registerReceiver(jobFromNotificationReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else requireActivity().registerReceiver(jobFromNotificationReceiver, filter,
            "${requireActivity().packageName}.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
        //Location
        if (missingLocationPermission() && !hasRequestedLocationPermission) {
            hasRequestedLocationPermission = true
            ActivityCompat.requestPermissions(
                requireActivity(), arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                REQUEST_PERMISSION_LOCATION
            )
        } else {
            setCurrentLocation(getLatestLocation())
        }
        super.onResume()
    }

    private fun missingLocationPermission(): Boolean {
        return ActivityCompat.checkSelfPermission(
            requireContext(), Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED
    }

    private fun setCurrentLocation(location: Location?) {
        mAdapter.setLocation(location)
    }

    /**
     * The lint warning is suppressed because permission is checked first. The providers are tried
     * in order GPS, network, then passive, and the first non-null fix wins; the result is null
     * without permission or without any cached fix.
     */
    @SuppressLint("MissingPermission")
    private fun getLatestLocation(): Location? {
        if (missingLocationPermission()) {
            return null
        }
        val locationManager =
            requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager

        return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            ?: locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
    }


    override fun onPause() {
        requireActivity().unregisterReceiver(jobFromNotificationReceiver)
        super.onPause()
    }

    /**
     * Bundle.getLong returns 0 for a missing key, so the id is null only when the intent or its
     * extras are null.
     */
    private val jobFromNotificationReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val jobFromNotificationId: Long? = intent?.extras?.getLong(
                JobsModule.JOB_FROM_NOTIFICATION_ID_EXTRA
            )
            jobFromNotificationId?.let {
                jobsListViewModel.updateSingleJob(it)
            }
        }
    }

    /**
     * The clicked job travels as the EXTRA_JOB extra, and JobActivity's reply comes back to
     * onActivityResult under REQUEST_JOB.
     */
    override fun onJobClicked(job: Job) {
        startActivityForResult(
            requireActivity().intentFor<JobActivity>(EXTRA_JOB to job),
            REQUEST_JOB
        )

    }

    /**
     * The sheet gets the current option and whether distance sorting is available, which depends
     * on the adapter having a location. It is shown on the activity's fragment manager under a
     * fixed tag.
     */
    override fun onSortClicked(currentSortingOption: SortingOption) {
        JobsSortingBottomSheet.newInstance(currentSortingOption, mAdapter.isDistanceEnabled())
            .show(requireActivity().supportFragmentManager, "jobs_lib_sorting_bottom_sheet_dialog_fragment")
    }

    /**
     * RESULT_OK shows the completion dialog. Any other result, including a cancel, flashes the
     * background of the job's row.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_JOB -> {
                val job: Job? = data?.getParcelableExtra(EXTRA_JOB)
                if (resultCode == Activity.RESULT_OK) {
                    showCompleteJobDialog(job)

                } else {
                    highlightBackgroundOfJobView(job)
                }
            }
        }
    }

    private fun highlightBackgroundOfJobView(job: Job?) {
        // The index is null when the job is null or its localId is not in the adapter, and then
        // nothing animates.
        val index = mAdapter.getIndexOfJobWithLocalId(job?.localId)
        index?.let {
            // Animates the row's backgroundColor from light gray to white over 500 ms.
            // ArgbEvaluator blends each color channel; plain integer interpolation would give
            // wrong colors in between.
            ObjectAnimator.ofInt(
                requireView().findViewById<RecyclerView>(R.id.recyclerView)
                    .layoutManager?.findViewByPosition(it),
                "backgroundColor",
                ContextCompat.getColor(requireContext(), R.color.light_gray_opaque),
                Color.WHITE
            ).apply {
                duration = 500
                setEvaluator(ArgbEvaluator())
                start()
            }
        }
    }

    /**
     * ScaleAnimation(0f, 1f, 1f, 1f) grows the overlay's width from 0 to full over 5000 ms with
     * height unchanged, and the default pivot of 0 makes it fill from the left edge. The dialog
     * closes itself when the fill ends, unless Continue is tapped first.
     */
    private fun showCompleteJobDialog(job: Job?) {
        val contentView = View.inflate(requireContext(), R.layout.jobs_lib_job_complete_dialog, null)
        val animationView = contentView.findViewById<LottieAnimationView>(R.id.check_animation_view)
        val animation = ScaleAnimation(0f, 1f, 1f, 1f)
        animation.interpolator = LinearInterpolator()
        animation.duration = 5000
        job?.let {
            contentView.findViewById<TextView>(R.id.txtJobName).text = it.objective
        }

        val dialog = AlertDialog.Builder(requireContext())
            .setView(contentView)
            .create()

        contentView.findViewById<CardView>(R.id.btnContinue).setOnClickListener {
            dialog.dismiss()
        }

        // Closes the dialog once the button fill animation has finished
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                dialog.dismiss()
            }

            override fun onAnimationRepeat(animation: Animation?) {}
        })

        // Both animations start only once the dialog is actually showing, so the 5 second fill
        // matches what the user sees.
        dialog.setOnShowListener {
            animationView.playAnimation()
            contentView.findViewById<View>(R.id.over_view).startAnimation(animation)
        }
        // Clearing the listener on dismiss stops onAnimationEnd from dismissing the dialog a
        // second time after Continue has closed it.
        dialog.setOnDismissListener {
            animation.setAnimationListener(null)
        }

        dialog.show()
    }

    /**
     * Applies the option to the adapter now and stores it under fragmentId, so setUp restores it
     * the next time this list is created.
     */
    fun setSorting(sortingOption: SortingOption) {
        mAdapter.setSortOption(sortingOption)
        jobsModule.jobsRepository.setLastSortingOptionForKey(fragmentId, sortingOption)
    }
}
