/*
 * Shows one job and lets the user fill its forms, change its status, contact its people and
 * navigate to its POI. onCreate takes the job from an extra or loads it by server id, then
 * launchJobInitialLoad wires the adapters and bottom sheet before bindJob fills the views and
 * starts coroutines for the status, the POI and the creator. The fields job, poi, currentLocation
 * and formResponseValues feed checkCompletion, which tells JobStatusAdapter whether completion
 * statuses may be chosen. Location updates are registered in onResume and removed in onPause.
 * Filled forms come back through onActivityResult, and a chosen status is saved with
 * jobsModule.storeJob, which may end the activity with a result.
 */
package info.obvobex.lib.jobs

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import com.google.maps.android.SphericalUtil
import com.squareup.picasso.Picasso

import info.obvobex.formslib.models.FormDef
import info.obvobex.formslib.models.FormSummaryDAO
import info.obvobex.formslib.repository.FormsModule
import info.obvobex.formslib.wizard.ExternalPhone
import info.obvobex.formslib.wizard.FormActivity
import info.obvobex.lib.analytics.AnalyticsModule
import info.obvobex.lib.analytics.AnalyticsRepository
import info.obvobex.lib.auth.AuthApiClient
import info.obvobex.lib.auth.logout.registerLogoutReceiver
import info.obvobex.lib.jobs.adapters.PoiItem
import info.obvobex.lib.jobs.adapters.isCurrentYear
import info.obvobex.lib.jobs.analytics.JobAnalytics
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.JobType
import info.obvobex.lib.jobs.models.PendingFormOfJob
import info.obvobex.lib.jobs.models.User
import info.obvobex.lib.jobs.repository.JobsModule
import info.obvobex.lib.jobs.ui.JobsContactBottomSheet
import info.obvobex.lib.jobs.utils.DateStringFormatUtils
import info.obvobex.lib.jobs.utils.TimeUtils
import info.obvobex.lib.pois.PoisModule
import info.obvobex.lib.pois.interfaces.LibraryPoi
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup
import info.obvobex.lib.pois.utils.PoiUtils

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

import jp.wasabeef.picasso.transformations.CropCircleTransformation

import kotlinx.android.synthetic.main.jobs_lib_activity_job.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.alert
import org.jetbrains.anko.dip
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import org.joda.time.Seconds

/**
 * Receives fixes from the three location providers it registers, status taps from
 * JobStatusAdapter, and call or WhatsApp choices from JobsContactBottomSheet.
 */
class JobActivity : AppCompatActivity(), LocationListener,
    JobStatusAdapter.JobStatusAdapterCallbacks,
    JobsContactBottomSheet.JobContactClickListener {

    /**
     * Stays null when the application does not implement AnalyticsModule; every log call goes
     * through ?. so analytics is optional.
     */
    private var analyticsRepo: AnalyticsRepository? = null

    /**
     * Assigned in initModules from the application object, which runs first in onCreate, before
     * anything reads these.
     */
    lateinit var jobsModule: JobsModule
    lateinit var poisModule: PoisModule
    lateinit var formsModule: FormsModule
    lateinit var authApiClient: AuthApiClient

    /**
     * Each scope runs on the main thread; onDestroy cancels jobScope, listFormsScope,
     * deleteFormsScope and fetchFormSummaryScope so their coroutines stop with the activity.
     */
    private val jobScope = MainScope()
    private val listFormsScope = MainScope()
    private val completeJobScope = MainScope()
    private val deleteFormsScope = MainScope()
    private val fetchFormSummaryScope = MainScope()

    /**
     * Created with the activity but attached to job_forms_list only in launchJobInitialLoad.
     */
    private val formsAdapter = FormsAdapter()

    /**
     * Read together with showEditOption in onCreateOptionsMenu; the edit item is visible only when
     * both are true.
     */
    internal var hasJobsEditPermission = false
    /**
     * Null until bindJob runs; onResume and checkFormsCompletion do nothing while it is null.
     */
    private var job: Job? = null
    /**
     * Filled by the coroutine in bindJob; while it is null, checkCompletion skips the range check
     * and needs no location.
     */
    private var poi: Poi? = null
    /**
     * Seeded from the last known fix in initLocationStuff, then replaced only by fixes that pass
     * the filter in onLocationChanged.
     */
    private var currentLocation: Location? = null
    private lateinit var locationManager: LocationManager
    private lateinit var viewModel: JobViewModel
    /**
     * Only the notification load shows this dialog; it is dismissed when the job arrives or in
     * onDestroy.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Cleared by bindStatus when the current status is not in the pending workflow or is unknown;
     * nothing here sets it back to true.
     */
    private var showEditOption = true

    /**
     * One FormResult per finished form, matched by formId; its size is compared with
     * job.formIds.size to allow completion, it survives recreation through the instance state, and
     * it is passed to storeJob.
     */
    private val formResponseValues = ArrayList<FormResult>()

    private lateinit var jobStatusAdapter: JobStatusAdapter
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<RelativeLayout>

    /**
     * REQUEST_PERMISSION_LOCATION and REQUEST_FILL_FORM share the value 0, but they arrive in
     * different callbacks (onRequestPermissionsResult and onActivityResult), so they are never
     * compared with each other.
     */
    companion object {
        const val EXTRA_JOB = "extra_job"
        const val EXTRA_JOB_SERVER_ID = "extra_job_server_id"
        const val RESULT_JOB_CANCELLED = 2
        private const val REQUEST_PERMISSION_LOCATION = 0
        private const val REQUEST_APP_SETTINGS = 2
        // 60000 ms, compared with the difference of Location.time values, which are in
        // milliseconds.
        private const val ONE_MINUTE = 1000 * 60L
        private const val EXTRA_FORM_RESULT_LIST = "extra_form_result_list"
        private const val REQUEST_FILL_FORM = 0
        private const val REQUEST_EDIT_JOB = 1
    }

    /**
     * The application object must implement all four interfaces, otherwise onCreate throws;
     * AnalyticsModule is optional and only fills analyticsRepo.
     */
    private fun initModules() {
        val application = application

        if (application is JobsModule && application is PoisModule && application is FormsModule && application is AuthApiClient) {
            jobsModule = application
            poisModule = application
            formsModule = application
            authApiClient = application
        } else {
            throw IllegalArgumentException(
                "Must implement ${JobsModule::class.simpleName}, ${PoisModule::class.simpleName} and ${AuthApiClient::class.simpleName} in your application class"
            )
        }

        (application as? AnalyticsModule)?.let {
            analyticsRepo = it.analyticsRepository
        }
    }

    /**
     * The content view is set before any synthetic view is touched. EXTRA_JOB wins over
     * EXTRA_JOB_SERVER_ID when both are present; extras with neither key close the activity. When
     * the intent has no extras at all, neither branch runs and no job is bound.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initModules()
        registerLogoutReceiver()
        setContentView(R.layout.jobs_lib_activity_job)
        setSupportActionBar(toolbar)

        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager


        intent.extras?.let {
            when {
                it.containsKey(EXTRA_JOB) -> {
                    launchJobInitialLoad(it[EXTRA_JOB] as Job)
                }
                it.containsKey(EXTRA_JOB_SERVER_ID) -> {
                    handleJobFromNotification(it[EXTRA_JOB_SERVER_ID] as Long)
                }
                else -> {
                    finish()
                }
            }
        }
        // Logged on every onCreate, including the case where finish() was just called.
        analyticsRepo?.logEvent(JobAnalytics.Event.JOB_OPENED)
    }

    /**
     * The default RESULT_CANCELED result still carries the job, so the caller gets it on a plain
     * back press; completeJobResult overwrites it. The adapters and bottom sheet must exist before
     * bindJob and checkCompletion, which use the lateinit jobStatusAdapter and
     * bottomSheetBehavior.
     */
    private fun launchJobInitialLoad(job: Job) {
        setResult(Activity.RESULT_CANCELED, Intent().putExtra(EXTRA_JOB, job))
        job_forms_list.adapter = formsAdapter
        job_forms_list.layoutManager = LinearLayoutManager(this)

        jobStatusAdapter = JobStatusAdapter(this, this)
        statusRecyclerView.adapter = jobStatusAdapter
        setUpBottomSheet()

        bindJob(job)
        checkCompletion()
        loadPrefs()
    }

    /**
     * Configures the status chooser sheet to start collapsed and sizes it after the first layout
     * pass, when view positions are known.
     */
    private fun setUpBottomSheet() {
        bottomSheetBehavior =
            BottomSheetBehavior.from(findViewById(R.id.status_bottom_sheet_chooser))
        bottomSheetBehavior.isFitToContents = true
        bottomSheetBehavior.expandedOffset = dip(120)
        bottomSheetBehavior.halfExpandedRatio = 1E-9f
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        bottomSheetBehavior.addBottomSheetCallback(object :
            BottomSheetBehavior.BottomSheetCallback() {
            // The current status row is hidden only while the sheet is fully expanded.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                current_status_layout.visibility =
                    if (newState == BottomSheetBehavior.STATE_EXPANDED) View.GONE else View.VISIBLE
            }

            // Cross-fades the two sheet views: at slideOffset 0.25 the collapsed view has alpha
            // 0.75 and the expanded view 0.25.
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                collapsed_view.alpha = 1 - slideOffset
                expanded_view.alpha = slideOffset
            }
        })
        // Measurements need a finished layout; the listener removes itself on its first call so
        // the sizing runs once.
        findViewById<RelativeLayout>(R.id.status_bottom_sheet_chooser).viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    findViewById<RelativeLayout>(R.id.status_bottom_sheet_chooser)
                        .viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // The peek height is the bottom edge of collapsed_view plus 24 dp, and
                    // job_content gets the same bottom padding so its end is not hidden under the
                    // collapsed sheet. For example, y 8 px, height 100 px and 72 px for 24 dp give
                    // 180 px.
                    val barHeight =
                        (collapsed_view.y + collapsed_view.height + dip(24)).toInt()
                    bottomSheetBehavior.peekHeight = barHeight
                    job_content.setPadding(0, 0, 0, barHeight)
                    // The status list may use the layout height minus the space above it: with a
                    // 2000 px layout and 600 px used, statusRecyclerView is capped at 1400 px
                    // through a ConstraintSet cloned from and applied to expanded_view.
                    val usedByOtherViewsHeight = toolbar.y + toolbar.height + job_objective.y +
                            job_objective.height + expanded_view.y + dip(16)
                    val maxHeight =
                        jobs_lib_job_activity_layout.height - usedByOtherViewsHeight
                    ConstraintSet().apply {
                        clone(expanded_view)
                        constrainMaxHeight(R.id.statusRecyclerView, maxHeight.toInt())
                        applyTo(expanded_view)
                    }
                }
            })
    }

    /**
     * Shows the chooser and hides the closed-status sheet. A tap on the current status only
     * expands the sheet from the collapsed state. A null status leaves the previous name and color
     * in place.
     */
    private fun setActiveStatusLayout(status: JobStatus?) {
        status_bottom_sheet_chooser.visibility = View.VISIBLE
        completed_status_bottom_sheet.visibility = View.GONE
        current_status_layout.setOnClickListener {
            if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
        status?.let { s ->
            current_status.text = s.name
            square_icon.setColorFilter(s.color.parseColor(this))
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (savedInstanceState.containsKey(EXTRA_FORM_RESULT_LIST)) {
            // This runs before onResume, so the restored results are in place when onResume
            // recomputes completion. It runs after onStart, where the pending forms observer may
            // have merged some of them already; those are not added twice.
            val resultsList = savedInstanceState.getParcelableArrayList<FormResult>(EXTRA_FORM_RESULT_LIST)
            resultsList?.let { formResponseValues.addAll(it.filter { r -> formResponseValues.none { f -> f.formId == r.formId } }) }
        }
    }

    /**
     * The whole list is written each time, so FormResult must be Parcelable.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelableArrayList(EXTRA_FORM_RESULT_LIST, formResponseValues)
    }

    /**
     * Runs the lookup on the IO dispatcher and resumes on the caller's dispatcher, which is the
     * main thread in bindJob.
     */
    private suspend fun getPoiAndPoiGroup(job: Job): Pair<Poi?, PoiGroup?> {
        return withContext(Dispatchers.IO) {
            getPoiAndPoiGroupOnIo(job)
        }
    }

    private suspend fun getUser(createdBy: Long): User? {
        return withContext(Dispatchers.IO) {
            jobsModule.usersRepository.getUser(createdBy)
        }
    }

    /**
     * Sorting by id keeps the chooser order stable regardless of how the repository returns the
     * list.
     */
    private suspend fun fetchStatuses(): List<JobStatus> {
        return withContext(Dispatchers.IO) {
            jobsModule.jobStatusesRepository.getJobStatusesList().sortedBy { it.id }
        }
    }

    /**
     * When the repository flag is set, only statuses with an id above 1023 remain; otherwise the
     * list is returned unchanged.
     */
    private suspend fun filterIfPresetDisabled(statuses: List<JobStatus>): List<JobStatus> {
        return withContext(Dispatchers.IO) {
            if (!jobsModule.jobStatusesRepository.isDisablePresetJobStatuses()) statuses
            else statuses.filter { it.id > 1023 }
        }
    }

    /**
     * applyJobsEditPermission is called from a coroutine on the main thread.
     */
    private fun loadPrefs() {
        MainScope().launch {
            applyJobsEditPermission()
        }
    }

    /**
     * Any earlier dialog is dismissed before a new, non-cancelable one is shown. The job is
     * fetched on IO; when none comes back, the user is sent to the jobs list and this activity
     * finishes, with onDestroy dismissing the dialog.
     */
    private fun handleJobFromNotification(jobServerId: Long) {
        progressDialog?.dismiss()
        progressDialog =
            ProgressDialog.show(this, null, getString(R.string.loading), true, false)
        jobScope.launch {
            val loadedJob = withContext(Dispatchers.IO) {
                fetchJobFromNotification(jobServerId)
            }
            if (loadedJob != null) {
                launchJobInitialLoad(loadedJob)
                progressDialog?.dismiss()
            } else {
                goToJobsList()
            }
        }
    }

    private fun goToJobsList() {
        startActivity(Intent(this, JobsActivity::class.java))
        finish()
    }

    /**
     * Re-checking only when a job is bound also guarantees that jobStatusAdapter is set, because
     * launchJobInitialLoad creates it before bindJob sets job.
     */
    override fun onResume() {
        super.onResume()
        requestLocationUpdates()
        job?.let { checkCompletion() }
    }

    /**
     * Stopping updates here pairs with the registration in onResume, so no fixes arrive while the
     * activity is paused.
     */
    override fun onPause() {
        removeLocationUpdates()
        super.onPause()
    }

    /**
     * Computes the great-circle distance in meters between the current fix and the POI and shows
     * it as "Distance: " followed by the formatted value; the row is hidden when either end is
     * unknown.
     */
    private fun populateDistance() {
        val poi = poi
        val currentLocation = currentLocation
        if (poi != null && currentLocation != null) {
            val distanceMeters = SphericalUtil.computeDistanceBetween(
                LatLng(currentLocation.latitude, currentLocation.longitude),
                LatLng(poi.latitude, poi.longitude)
            )
            val str = formatDistance(distanceMeters)
            job_location_address.visibility = View.VISIBLE
            job_location_address.text = getString(R.string.distance)
            job_location_address.append(": $str")
        } else {
            job_location_address.visibility = View.GONE
        }
    }

    /**
     * With a POI and a fix inside its range, only the form count matters. Outside the range the
     * statuses show the POI name, and without a fix they show that the location is being fetched.
     * A job without a POI never needs a location to be completed.
     */
    private fun checkCompletion() {
        val currentLocation = currentLocation
        val poi = poi
        if (poi != null) {
            if (currentLocation != null) {
                val here = LatLng(currentLocation.latitude, currentLocation.longitude)
                if (PoiUtils.isInRangeOfPoi(here, poi)) {
                    checkFormsCompletion()
                } else {
                    jobStatusAdapter.enableCompletionStatuses(CompletionStatusesEnabled.outsidePoi(poi.name))
                }
            } else {
                jobStatusAdapter.enableCompletionStatuses(CompletionStatusesEnabled.gettingLocation())
            }
        } else {
            checkFormsCompletion()
        }
    }

    /**
     * Compares counts only, not which form ids are covered. With 3 form ids and 1 result it
     * reports pendingForms(2); a job with no forms has 0 == 0 and is enabled.
     */
    private fun checkFormsCompletion() {
        job?.let {
            if (formResponseValues.size == it.formIds.size) {
                jobStatusAdapter.enableCompletionStatuses(CompletionStatusesEnabled.enabled())
            } else {
                val diff = it.formIds.size - formResponseValues.size
                jobStatusAdapter.enableCompletionStatuses(CompletionStatusesEnabled.pendingForms(diff))
            }
        }
    }

    /**
     * With fine location granted, updates start at once; otherwise the rationale dialog is shown
     * when the system asks for one, and the system prompt appears in all other cases.
     */
    private fun requestLocationUpdates() {
        if (hasLocationPermission()) {
            initLocationStuff()
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                showPermissionRequiredDialog()
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    REQUEST_PERMISSION_LOCATION
                )
            }
        }
    }

    /**
     * Opens this app's details page in system settings; the REQUEST_APP_SETTINGS branch of
     * onActivityResult closes the activity if permission is still missing on return.
     */
    internal fun goToSettings() {
        val packageUri = Uri.parse("package:$packageName")
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            startActivityForResult(this, REQUEST_APP_SETTINGS)
        }
    }

    /**
     * The lint warning is suppressed because both callers reach this only after fine location is
     * granted. The seed comes from GPS and falls back to the network provider; it bypasses the
     * accuracy filter of onLocationChanged, and an existing fix is kept when both are null. The
     * same listener is then registered on three providers with a 15 s and 20 m minimum.
     */
    @SuppressLint("MissingPermission")
    private fun initLocationStuff() {
        var loc: Location? = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        if (loc == null) {
            loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        }
        if (loc != null) {
            currentLocation = loc
        }
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, 15 * 1000L, 20f, this
        )
        locationManager.requestLocationUpdates(
            LocationManager.NETWORK_PROVIDER, 15 * 1000L, 20f, this
        )
        locationManager.requestLocationUpdates(
            LocationManager.PASSIVE_PROVIDER, 15 * 1000L, 20f, this
        )
    }

    /**
     * An empty grant array, as when the prompt is dismissed, counts as a denial and shows the
     * dialog.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_PERMISSION_LOCATION -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initLocationStuff()
                } else {
                    showPermissionRequiredDialog()
                }
            }
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it: OK leads to settings and Cancel closes
     * the activity, so the screen is not used without location permission.
     */
    private fun showPermissionRequiredDialog() {
        alert {
            titleResource = R.string.permission_required
            messageResource = R.string.jobs_location_permission_rationale
            isCancelable = false
            positiveButton(android.R.string.ok) {
                goToSettings()
            }
            negativeButton(android.R.string.cancel) {
                finish()
            }
        }.show()
    }

    /**
     * removeUpdates(this) unregisters the listener from all three providers at once; it is skipped
     * when neither fine nor coarse location is granted.
     */
    private fun removeLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        locationManager.removeUpdates(this)
    }

    /**
     * Accepts only fixes with a known accuracy under 50 m that beat the current one, for example
     * 30 m against a current 40 m. Without a POI a new fix changes nothing shown, and the distance
     * is refreshed only when no address occupies the same view.
     */
    override fun onLocationChanged(location: Location) {
        if (location.hasAccuracy() && location.accuracy < 50f && isBetterThan(location, currentLocation)) {
            currentLocation = location
            if (poi != null) {
                checkCompletion()
                if (job?.address.isNullOrEmpty()) populateDistance()
            }
        }
    }

    /**
     * A fix wins when there is none yet, when its accuracy radius is equal or smaller, or when it
     * is more than a minute newer. A 45 m fix 70000 ms after a 20 m one is accepted because 70000
     * > 60000.
     */
    private fun isBetterThan(thisLocation: Location, location: Location?): Boolean {
        when {
            location == null -> return true
            else -> {
                val timeDelta = thisLocation.time - location.time
                val isSignificantlyNewer = timeDelta > ONE_MINUTE
                val isMoreAccurate = thisLocation.accuracy - location.accuracy <= 0
                return isMoreAccurate || isSignificantlyNewer
            }
        }
    }

    /**
     * Setting job and the view model comes first because bindJobType reads viewModel. At this
     * point poi still holds its earlier value (null on the first bind), so the distance shown here
     * is recomputed in the coroutine below.
     */
    private fun bindJob(job: Job) {
        this.job = job
        viewModel = setUpViewModel(job)

        job_objective.text = job.objective
        job_description_value.text = job.description
        job_description.visibility =
            if (job.description.isNullOrEmpty()) View.GONE else View.VISIBLE

        if (job.address.isNullOrEmpty()) {
            populateDistance()
        } else {
            job_location_address.visibility = View.VISIBLE
            job_location_address.text = job.address
        }

        bindContact(job.contactName, job.contactEmail, job.contactPhone)

        bindJobType(job.jobTypeId)
        bindDates(job.startDay, job.startDateTime, job.endDateTime)

        // getJobStatus reads the adapter's items, so it must run after bindStatus has passed the
        // statuses to setData. If the current status was filtered out, getJobStatus returns null
        // and both flags are false.
        MainScope().launch {
            bindStatus(job)
            val pendingWorkFlow = getJobStatus(job)?.isPendingWorkFlow == true
            val completionWorkFlow = getJobStatus(job)?.isCompletionWorkFlow == true
            formsAdapter.setFlags(pendingWorkFlow, completionWorkFlow)
            getPoiAndPoiGroup(job).run {
                poi = first
                bindPoi(PoiItem.createOrNull(first, second))
                // The distance needs the POI, which is only known now
                if (job.address.isNullOrEmpty()) populateDistance()
            }
            val user = getUser(job.createdBy)
            bindCreatedBy(user)
        }
    }

    /**
     * The current status is looked up in the full sorted list, not the filtered one. A
     * pending-workflow status keeps the chooser; any other known status, or an unknown id,
     * switches to the closed-status sheet and hides the edit item. The chooser then gets the
     * filtered list with the current id marked.
     */
    private suspend fun bindStatus(job: Job) {
        val statuses = fetchStatuses()
        //Setup current status
        statuses.firstOrNull { job.status.toLong() == it.id }?.let { status ->
            if (status.isPendingWorkFlow)
                setActiveStatusLayout(status)
            else {
                showEditOption = false
                invalidateOptionsMenu()
                setCompletedOrCancelledStatusLayout(status, job.lastStatusChangeDate)
            }
        } ?: kotlin.run {
            showEditOption = false
            invalidateOptionsMenu()
            setCompletedOrCancelledStatusLayout(null, job.lastStatusChangeDate)
        }

        val filteredStatuses = filterIfPresetDisabled(statuses)
        jobStatusAdapter.setData(filteredStatuses)
        jobStatusAdapter.setCurrentStatus(job.status.toLong())
    }

    /**
     * A null status shows the not-available text in cancelled_gray; otherwise cancelled_gray is
     * passed to parseColor as its second argument. The close time is shown relative to today and
     * hidden when absent.
     */
    private fun setCompletedOrCancelledStatusLayout(
        status: JobStatus?,
        closedDateTime: LocalDateTime?
    ) {
        completed_status_bottom_sheet.visibility = View.VISIBLE
        status_bottom_sheet_chooser.visibility = View.GONE
        val statusStr = status?.name ?: getString(R.string.not_available)
        val color = status?.let {
            it.color.parseColor(this, R.color.cancelled_gray)
        } ?: ContextCompat.getColor(this, R.color.cancelled_gray)
        completed_status.text = statusStr
        completed_square_icon.setColorFilter(color)
        if (closedDateTime != null) {
            completed_status_datetime.visibility = View.VISIBLE
            completed_status_datetime.text =
                DateStringFormatUtils.relativeToToday(this, closedDateTime.toDate())
        } else {
            completed_status_datetime.visibility = View.GONE
        }
    }

    /**
     * A null type id or an id with no match hides the whole type row.
     */
    private fun bindJobType(jobTypeId: Long?) {
        MainScope().launch {
            val jobTypes = viewModel.getJobTypes()
            val jobType: JobType? = jobTypes.firstOrNull { jobTypeId != null && it.id == jobTypeId }
            job_type_layout.visibility = if (jobType == null) View.GONE else View.VISIBLE
            job_type_layout.findViewById<TextView>(R.id.job_type_name).text = jobType?.name
        }
    }

    /**
     * Sets the forms header with the form count, or hides the forms section when the job has none,
     * and then connects the view model's three streams to this activity.
     */
    private fun setUpViewModel(job: Job): JobViewModel {
        if (job.formIds.isNotEmpty()) {
            job_forms_title.text = getString(R.string.job_forms, job.formIds.size)
        } else {
            job_forms.visibility = View.GONE
        }
        // ViewModelProvider returns the existing JobViewModel for these form ids when one exists,
        // so the factory arguments apply only when it is first created. An edited job is bound
        // again: the observers of the previous view model go, and new form ids get their own.
        if (::viewModel.isInitialized) listOf(viewModel.forms, viewModel.pendingForms, viewModel.showFormErrorToast).forEach { it.removeObservers(this) }
        val jobViewModelFactory = JobViewModelFactory(application, job.localId, job.formIds)
        // The key includes the form id list, so a job with form ids 4 and 7 uses the key ending in
        // ":[4, 7]" and an edited job with other ids gets a separate instance.
        val jobViewModel =
            ViewModelProvider(this, jobViewModelFactory).get("${JobViewModel::class.java.name}:${job.formIds}", JobViewModel::class.java)
        // setForms only carries over completed flags already in the adapter, so after recreation
        // the restored formResponseValues are applied again here to mark those rows done.
        jobViewModel.forms.observe(this) { forms ->
            if (forms.isNotEmpty()) {
                formsAdapter.setForms(forms)
                job_forms.visibility = View.VISIBLE
                if (formResponseValues.isNotEmpty()) {
                    for (formResult in formResponseValues) {
                        formsAdapter.setCompleted(formResult.formId)
                    }
                }
            } else {
                job_forms.visibility = View.GONE
            }
        }
        // Only pending forms marked completed matter: each adds a FormResult or refreshes the
        // responseId of the existing one for that formId. Completion is then recomputed because
        // the count may have changed.
        jobViewModel.pendingForms.observe(this) { pendingForms ->
            formsAdapter.setPendingForms(pendingForms)
            for (pendingForm in pendingForms) {
                if (pendingForm.completed) {
                    // Plain let is used so that the null case reaches the add branch.
                    formResponseValues.firstOrNull { it.formId == pendingForm.formId }.let {
                        if (it == null) {
                            formResponseValues.add(
                                FormResult(
                                    pendingForm.responseId,
                                    pendingForm.formTitle,
                                    pendingForm.timestamp,
                                    pendingForm.formId
                                )
                            )
                        } else {
                            it.responseId = pendingForm.responseId
                        }
                    }
                }
            }
            checkCompletion()
        }
        jobViewModel.showFormErrorToast.observe(this) { event ->
            event.contentIfNotHandled?.let {
                Toast.makeText(
                    this,
                    R.string.form_could_not_be_stored,
                    Toast.LENGTH_LONG
                ).apply { show() }.show()
            }
        }
        return jobViewModel
    }

    /**
     * Shows the creator, or hides the block when no user was found. The mobile number is preferred
     * over the phone number, and the dial intent only opens the dialer with it filled in.
     */
    private fun bindCreatedBy(user: User?) {
        if (user != null) {
            job_created_by_user.visibility = View.VISIBLE
            job_created_by_name.text = user.name
            user.pictureUrl?.let {
                Picasso.get().load(it)
                    .transform(CropCircleTransformation())
                    .into(job_created_by_photo)
            }

            val phoneNumber = user.mobile ?: user.phone
            if (phoneNumber != null) {
                job_created_by_phone_btn.visibility = View.VISIBLE
                job_created_by_phone_btn.setOnClickListener {
                    startActivity(Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:$phoneNumber")))
                }
            } else {
                job_created_by_phone_btn.visibility = View.GONE
            }
        } else {
            job_created_by_user.visibility = View.GONE
        }
    }

    /**
     * The phone row and phone text appear only when validatePhoneNumber accepts the number;
     * tapping the row opens the call or WhatsApp chooser sheet.
     */
    private fun bindContact(contactName: String?, contactEmail: String?, contactPhone: String?) {
        val isValidPhoneNumber = validatePhoneNumber(this, contactPhone)
        job_phone.visibility = if (isValidPhoneNumber) View.VISIBLE else View.GONE
        job_phone.setOnClickListener {
            contactPhone?.let { phoneNumber -> showPhoneBottomSheet(phoneNumber) }
        }

        // hide the contact section when name and email are blank and the phone is invalid
        contactLayout.visibility =
            if (contactName.isNullOrBlank() && contactEmail.isNullOrBlank() && !isValidPhoneNumber) View.GONE
            else View.VISIBLE

        job_contact_name.visibility = if (!contactName.isNullOrBlank()) View.VISIBLE else View.GONE
        job_contact_name.text = contactName
        job_contact_email.visibility =
            if (!contactEmail.isNullOrBlank()) View.VISIBLE else View.GONE
        job_contact_email.text = contactEmail
        job_contact_phone.visibility = if (isValidPhoneNumber) View.VISIBLE else View.GONE
        job_contact_phone.text = contactPhone
    }

    /**
     * The tag names the sheet inside supportFragmentManager.
     */
    private fun showPhoneBottomSheet(phoneNumber: String) {
        JobsContactBottomSheet.newInstance(phoneNumber)
            .show(
                supportFragmentManager,
                "jobs_lib_contact_bottom_sheet_dialog_fragment"
            )
    }

    /**
     * Opens the dialer with the number filled in; nothing is called until the user confirms there.
     */
    override fun onCallOptionSelected(dialog: Dialog?, phoneNumber: String) {
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:$phoneNumber")
        startActivity(intent)
    }

    /**
     * Strips every non-digit, so "+12 345-678" becomes "12345678". The message includes the job
     * objective and is URL-encoded as UTF-8 for the wa.me link, with the raw text used if that
     * encoding is reported unsupported.
     */
    override fun onWhatsAppOptionSelected(dialog: Dialog?, phoneNumber: String) {
        val formattedNumber = phoneNumber.replace("\\D".toRegex(), "")
        val text = getString(R.string.jobs_lib_whatsapp_default_message, job?.objective)

        val encodedMessage = try {
            URLEncoder.encode(text, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            text
        }

        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://wa.me/$formattedNumber?text=$encodedMessage")
        startActivity(intent)
    }

    /**
     * Looks the status up among the adapter's current items.
     */
    private fun getJobStatus(job: Job?): JobStatus? {
        return if (job == null) null else jobStatusAdapter.items().firstOrNull { job.status.toLong() == it.id }
    }

    /**
     * The POI color comes from its group, with poi_without_group passed as the fallback argument;
     * it tints both the icon and the text. Without a POI item, the name and directions button are
     * hidden.
     */
    private fun bindPoi(poiItem: PoiItem?) {
        if (poiItem != null) {
            job_location_poi_name.visibility = View.VISIBLE
            job_location_poi_name.text = poiItem.poi.name

            val color = poiItem.color.parseColor(this, R.color.poi_without_group)

            val colorStateList = ColorStateList.valueOf(color)
            TextViewCompat.setCompoundDrawableTintList(job_location_poi_name, colorStateList)
            job_location_poi_name.setTextColor(colorStateList)

            job_location_directions.visibility = View.VISIBLE
            job_location_directions.setOnClickListener {
                analyticsRepo?.logEvent(JobAnalytics.Event.JOB_GET_DIRECTIONS_PRESSED)
                showDirectionsSelector(poiItem.poi)
            }
        } else {
            job_location_poi_name.visibility = View.GONE
            job_location_directions.visibility = View.GONE
        }
    }

    /**
     * Puts the coordinates both as the map center and as a query with the POI name as its label,
     * for example geo:10.5,-3.2?q=10.5,-3.2(Depot), and asks the user which app to use through a
     * chooser.
     */
    private fun showDirectionsSelector(poi: LibraryPoi) {
        val intent = Intent(Intent.ACTION_VIEW)
            .setData(Uri.parse("geo:${poi.latitude},${poi.longitude}?q=${poi.latitude},${poi.longitude}(${poi.name})"))
        startActivity(
            Intent.createChooser(
                intent,
                getString(R.string.navigate_to_destination)
            )
        )
    }

    /**
     * The dates section exists only when startDay is set. With both times, the day label is taken
     * from startDateTime, the times use 12-hour "hh:mm a", and the duration is the difference in
     * seconds: a start at 09:00 and an end at 10:30 give 5400.
     */
    private fun bindDates(
        startDay: LocalDate?,
        startDateTime: LocalDateTime?,
        endDateTime: LocalDateTime?
    ) {
        datesLayout.visibility = if (startDay == null) View.GONE else View.VISIBLE
        if (startDay != null) {
            // If is the current year we ignore the year
            val format =
                if (startDay.isCurrentYear()) "dd MMMM" else "dd MMM yyyy"

            if (startDateTime != null && endDateTime != null) {
                job_day.text = startDateTime.toString(format)

                job_time_range.visibility = View.VISIBLE
                job_time_duration.visibility = View.VISIBLE

                val start = startDateTime.toString("hh:mm a")
                val end = endDateTime.toString("hh:mm a")
                job_time_range.text = getString(R.string.jobs_lib_job_date_range, start, end)

                val duration = Seconds.secondsBetween(startDateTime, endDateTime).seconds
                val durationStr = TimeUtils.generateDurationStr(duration)
                job_time_duration.text = getString(R.string.jobs_lib_job_duration, durationStr)
            } else {
                job_day.text = startDay.toString(format)
                job_time_range.visibility = View.GONE
                job_time_duration.visibility = View.GONE
            }
        }
    }

    /**
     * bindStatus calls invalidateOptionsMenu, which reruns this, so the edit item follows
     * showEditOption.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.job_menu, menu)
        menu.findItem(R.id.action_edit_job).isVisible = hasJobsEditPermission && showEditOption
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        // Respond to the action bar's Up/Home button
        android.R.id.home -> {
            onBackPressed()
            true
        }
        // The current job goes to NewJobActivity, and its edited copy is handled in the
        // REQUEST_EDIT_JOB branch of onActivityResult.
        R.id.action_edit_job -> {
            startActivityForResult(
                Intent(this, NewJobActivity::class.java).putExtra(EXTRA_JOB, job),
                REQUEST_EDIT_JOB
            )
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * The progress dialog is dismissed here so it does not outlive its window.
     */
    override fun onDestroy() {
        listFormsScope.cancel()
        jobScope.cancel()
        deleteFormsScope.cancel()
        fetchFormSummaryScope.cancel()
        progressDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * The form needs the current fix because it is passed to FormActivity; without one, an
     * indefinite snackbar asks the user to wait.
     */
    private fun formClicked(form: FormSummaryDAO, pendingForm: PendingFormOfJob?) {
        val loc = currentLocation

        if (loc != null) {
            fetchFormSummary(form.serverID, loc, pendingForm)
        } else {
            Snackbar.make(toolbar, R.string.waiting_for_gps, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok) {}
                .apply { show() }
                .show()
        }
    }

    /**
     * The one-argument fetchFormSummary runs on IO. A null result shows an error toast, while a
     * definition that FormDef cannot build opens nothing. Resumed forms pass their saved responses
     * and page, and the job contact phone is offered as an ExternalPhone.
     */
    private fun fetchFormSummary(
        formServerId: Long,
        location: Location,
        pendingForm: PendingFormOfJob?
    ) {
        fetchFormSummaryScope.launch {
            val res =
                withContext(Dispatchers.IO) { fetchFormSummary(formServerId) }
            if (res != null) {
                val formDef = FormDef.generateForm(res.json)
                if (formDef != null) {
                    val phone = job?.contactPhone?.let { phoneNumber ->
                        ExternalPhone(getString(R.string.jobs_lib_add_jobs_contact_number), phoneNumber)
                    }
                    startActivityForResult(
                        FormActivity.intent(
                            this@JobActivity, formDef, location = location, phone = phone,
                            email = job?.contactEmail, jobId = job?.localId,
                            responses = pendingForm?.responses, currentPage = pendingForm?.currentPage
                        ),
                        REQUEST_FILL_FORM
                    )
                }
            } else {
                Toast.makeText(this@JobActivity, R.string.error_loading_form, Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    /**
     * A filled form is stored only when the result is OK, carries EXTRA_FORM, and has an id, name,
     * responses and timestamp; -1 stands for a missing id or timestamp. The row is marked done
     * right away, but formResponseValues grows only when the pendingForms observer later reports
     * the form completed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_FILL_FORM -> {
                if (resultCode == RESULT_OK && data != null && data.hasExtra(FormActivity.EXTRA_FORM)) {
                    val formServerId = data.getLongExtra(FormActivity.RESULT_ID, -1)
                    val responses = data.getStringExtra(FormActivity.EXTRA_RESPONSES)
                    val formName = data.getStringExtra(FormActivity.RESULT_NAME)
                    val timestamp = data.getLongExtra(FormActivity.RESULT_TIMESTAMP, -1)
                    if (formServerId != -1L && formName != null && responses != null
                        && timestamp != -1L
                    ) {
                        val jobId = job?.id
                        val poiId = poi?.serverId
                        viewModel.storeForm(
                            jobId,
                            formServerId,
                            formName,
                            responses,
                            timestamp,
                            poiId,
                            poi?.localId
                        )
                        formsAdapter.setCompleted(formServerId)
                        analyticsRepo?.logEvent(JobAnalytics.Event.JOB_FORM_FILLED)
                    }
                }
            }
            // Rebinding replaces the view model observers in setUpViewModel and recomputes
            // completion for the edited job.
            REQUEST_EDIT_JOB -> {
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_JOB)) {
                    val editedJob = data.getParcelableExtra<Parcelable>(EXTRA_JOB)
                    if (editedJob is Job) {
                        bindJob(editedJob)
                        checkCompletion()
                    }
                }
            }
            // Coming back from settings without fine location closes the activity.
            REQUEST_APP_SETTINGS -> {
                if (!hasLocationPermission()) {
                    finish()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Only fine location counts here, although removeLocationUpdates also accepts coarse location.
     */
    private fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Provider and status callbacks need no handling here and are left empty.
     */
    override fun onProviderDisabled(provider: String) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    /**
     * The current status id is passed along so a failed save can restore it in the chooser.
     */
    override fun onJobStatusClicked(jobStatus: JobStatus) {
        updateJob(jobStatus, job?.status)
    }

    /**
     * Scrolls the chooser so the selected status is on screen.
     */
    override fun onJobStatusAutoSelected(jobStatus: JobStatus, position: Int) {
        statusRecyclerView.scrollToPosition(position)
    }

    /**
     * Nothing is stored unless the status completes the job with every form counted, cancels it,
     * or reopens it into the pending workflow: completing with 2 of 3 forms sends nothing.
     * storeJob receives the form results and the current fix, which may be null.
     */
    private fun updateJob(jobStatus: JobStatus, previousJobStatusId: Int?) {
        job?.let { job ->
            statusProgressLayout.visibility = View.VISIBLE
            val completeJob =
                jobStatus.isCompletionWorkFlow && formResponseValues.size == job.formIds.size
            val cancelledOrReopen = jobStatus.isCancellationWorkFlow || jobStatus.isPendingWorkFlow
            if (completeJob || cancelledOrReopen) {
                completeJobScope.launch {
                    val success = jobsModule.storeJob(job, jobStatus, formResponseValues, currentLocation)
                    statusProgressLayout.visibility = View.GONE
                    completeJobResult(success, jobStatus, previousJobStatusId)
                }
            }
        }
    }

    /**
     * A completion returns RESULT_OK with the job, and a cancellation returns
     * RESULT_JOB_CANCELLED; both finish the activity. Any other status only moves the chooser
     * mark. On failure, a toast appears and the previous status is selected again when it is
     * known.
     */
    private fun completeJobResult(
        success: Boolean,
        jobStatus: JobStatus,
        previousJobStatusId: Int?
    ) {

        if (success) {
            if (jobStatus.isCompletionWorkFlow) {
                analyticsRepo?.logEvent(JobAnalytics.Event.JOB_STATUS_COMPLETED)
                setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_JOB, job))
                finish() // Exit after completing the job
            } else {
                if (jobStatus.isCancellationWorkFlow) {
                    analyticsRepo?.logEvent(JobAnalytics.Event.JOB_STATUS_CANCELLED)
                    setResult(RESULT_JOB_CANCELLED, Intent().putExtra(EXTRA_JOB, job))
                    finish()
                } else {
                    analyticsRepo?.logEvent(JobAnalytics.Event.JOB_STATUS_CHANGED)
                    jobStatusAdapter.setCurrentStatus(jobStatus.id)
                }
            }

            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            setActiveStatusLayout(jobStatus)
        } else {
            val toast = Toast.makeText(
                this,
                R.string.error_while_closing_job,
                Toast.LENGTH_LONG
            )
            toast.show()
            previousJobStatusId?.let {
                jobStatusAdapter.setCurrentStatus(previousJobStatusId.toLong())
            }
        }
    }

    /**
     * Rows pair each form summary with a done flag; done rows are sorted to the end, and the
     * stable sort keeps the order within each group.
     */
    inner class FormsAdapter :
        RecyclerView.Adapter<FormsAdapter.ViewHolder>() {

        private val mItems = ArrayList<Pair<FormSummaryDAO, Boolean>>()
        /**
         * Keyed by formId and looked up with each row's serverID.
         */
        private var pendingFormsMap: Map<Long, PendingFormOfJob> = mapOf()
        /**
         * Set through setFlags from the pending- and completion-workflow flags of the job's
         * status.
         */
        private var fillEnabled = true
        private var markAsCompleted = false

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val txtFormName: TextView = view.findViewById(R.id.txtFormName)
            val txtInProgress: TextView = view.findViewById(R.id.txtInProgress)
            val secondLineDot: TextView = view.findViewById(R.id.secondLineDot)
            val secondLine: LinearLayout = view.findViewById(R.id.secondLine)
            val imgCheck: ImageView = view.findViewById(R.id.imgRemove)
            val btnFillForm: AppCompatButton = view.findViewById(R.id.btnFillForm)
            val separator: View = view.findViewById(R.id.separator)
        }

        override fun getItemCount(): Int {
            return mItems.size
        }

        fun setFlags(fillEnabled: Boolean, markFormsAsCompleted: Boolean) {
            this.fillEnabled = fillEnabled
            this.markAsCompleted = markFormsAsCompleted
            notifyDataSetChanged()
        }

        /**
         * Completed flags are carried over by serverID: an earlier list [A done, B] followed by
         * new forms A, B, C gives [B, C, A].
         */
        fun setForms(items: List<FormSummaryDAO>) {
            val completedServerIds = mItems.filter { it.second }.map { it.first.serverID }
            mItems.clear()
            mItems.addAll(items.map { it to completedServerIds.contains(it.serverID) })
            if (mItems.size > 1) {
                mItems.sortWith(compareBy { it.second })
            }
            notifyDataSetChanged()
        }

        fun setPendingForms(pendingForms: List<PendingFormOfJob>) {
            pendingFormsMap = pendingForms.associateBy { it.formId }
            notifyDataSetChanged()
        }

        /**
         * Re-adds the row as done, so it moves to the end of the list; an id not in the list is
         * ignored.
         */
        fun setCompleted(formId: Long) {
            val pair = mItems.firstOrNull { it.first.serverID == formId }
            if (pair != null) {
                mItems.remove(pair)
                mItems.add(Pair(pair.first, true))
                if (mItems.size > 1) {
                    mItems.sortWith(compareBy { it.second })
                }
                notifyDataSetChanged()
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.jobs_lib_form_item_for_jobs, parent, false)
            return ViewHolder(v)
        }

        /**
         * Recycled holders keep the visibility from earlier rows, so each branch sets the views it
         * relies on. Rows that are done, or whose pending form is completed, show the check mark
         * and no click. Unfinished rows show either Fill or, with an unfinished pending form, the
         * in-progress label and Continue.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val (form, completed) = mItems[position]
            holder.txtFormName.text = form.title

            val pendingForm = pendingFormsMap[form.serverID]
            val clickEnabled: Boolean
            if (fillEnabled) {
                holder.btnFillForm.visibility = View.VISIBLE
                holder.secondLine.visibility = View.VISIBLE
                holder.imgCheck.visibility = View.GONE
                holder.itemView.isClickable = true
                if (completed) {
                    holder.btnFillForm.visibility = View.GONE
                    holder.secondLine.visibility = View.GONE
                    holder.imgCheck.visibility = View.VISIBLE
                    clickEnabled = false
                } else {
                    if (pendingForm == null) {
                        holder.txtInProgress.visibility = View.GONE
                        holder.secondLineDot.visibility = View.GONE
                        holder.btnFillForm.setText(R.string.fill)
                        clickEnabled = true
                    } else {
                        if (!pendingForm.completed) {
                            holder.txtInProgress.visibility = View.VISIBLE
                            holder.secondLineDot.visibility = View.VISIBLE
                            holder.btnFillForm.setText(R.string.continue_upper)
                            clickEnabled = true
                        } else {
                            holder.btnFillForm.visibility = View.GONE
                            holder.secondLine.visibility = View.GONE
                            holder.imgCheck.visibility = View.VISIBLE
                            clickEnabled = false
                        }
                    }
                }
            } else {
                holder.btnFillForm.visibility = View.GONE
                holder.secondLine.visibility = View.GONE
                holder.itemView.isClickable = false
                if (markAsCompleted) {
                    holder.imgCheck.visibility = View.VISIBLE
                }
                clickEnabled = true
            }

            if (clickEnabled) {
                // Click listener for both row click and fill form
                val listener = View.OnClickListener {
                    // fillEnabled is read again at click time, so listeners set while filling is
                    // disabled do nothing.
                    if (fillEnabled) {
                        formClicked(form, pendingForm)
                    }
                }
                holder.itemView.setOnClickListener(listener)
                holder.btnFillForm.setOnClickListener(listener)
            } else {
                holder.itemView.setOnClickListener(null)
                holder.btnFillForm.setOnClickListener(null)
            }

            // Update the separator based on position
            if (position == itemCount - 1) {
                holder.separator.visibility = View.GONE
            } else {
                holder.separator.visibility = View.VISIBLE
            }
        }
    }
}
