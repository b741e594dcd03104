/*
 * Drives a screen that creates a new job or edits one passed in the launching Intent, collecting
 * name, description, address, contact details, date and hours, place, forms, type, status and
 * recurrence. The activity gathers input from views and dialog callbacks and forwards every change
 * to NewJobViewModel, whose LiveData observers in turn redraw the views. Device location is
 * tracked through LocationManager only while a place is chosen or the place picker is open, and
 * the best fix is pushed to the view model. On save, the trimmed fields go to handleCreateOrEdit,
 * whose result decides between an error dialog and finishing with analytics and module callbacks.
 * Top-level helpers resolve the theme accent color and build the readable recurrence label.
 */
package info.obvobex.lib.jobs

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import com.wdullaer.materialdatetimepicker.time.Timepoint
import info.obvobex.formslib.models.FormSummaryDAO
import info.obvobex.formslib.repository.FormsModule
import info.obvobex.lib.analytics.AnalyticsModule
import info.obvobex.lib.analytics.AnalyticsRepository
import info.obvobex.lib.auth.AuthApiClient
import info.obvobex.lib.auth.logout.registerLogoutReceiver
import info.obvobex.lib.jobs.ShakeableErrorState.HIDE
import info.obvobex.lib.jobs.ShakeableErrorState.SHOW
import info.obvobex.lib.jobs.ShakeableErrorState.SHOW_OR_SHAKE
import info.obvobex.lib.jobs.analytics.JobAnalytics
import info.obvobex.lib.jobs.models.ContactInfo
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.JobType
import info.obvobex.lib.jobs.models.Recurrence
import info.obvobex.lib.jobs.repository.EditJobResult
import info.obvobex.lib.jobs.repository.JobsModule
import info.obvobex.lib.jobs.ui.CustomRecurrenceDialog
import info.obvobex.lib.jobs.ui.RecurrenceDialog
import info.obvobex.lib.jobs.ui.SelectJobStatusDialogFragment
import info.obvobex.lib.jobs.ui.SelectJobTypeDialogFragment
import info.obvobex.lib.jobs.utils.SpannableTextUtils
import info.obvobex.lib.log.LogModule
import info.obvobex.lib.log.Logger
import info.obvobex.lib.pois.PoisModule
import info.obvobex.lib.pois.interfaces.LibraryPoi
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup
import info.obvobex.lib.pois.ui.SelectPoiFragment
import info.obvobex.locationrepository.PlainLocation
import java.util.Calendar
import java.util.Locale
import kotlinx.android.synthetic.main.jobs_lib_activity_new_job.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.titleResource
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt

/**
 * Implements every dialog and picker listener itself, so all selections come back here and are
 * relayed to newJobViewModel rather than held in the activity.
 */
class NewJobActivity : AppCompatActivity(),
        LocationListener,
        SelectPoiFragment.PoiSelectedListener,
        DeletableFormsAdapter.RemoveFormListener, SelectFormsDialogFragment.FormsSelectedListener,
        RecurrenceDialog.RecurrenceDialogListener, CustomRecurrenceDialog.CustomRecurrenceDialogListener,
        SelectJobTypeDialogFragment.JobTypeSelectedListener, SelectJobStatusDialogFragment.JobStatusSelectedListener {

    /**
     * Resolved lazily from the application; it stays null when the application is not a LogModule,
     * which is why every log call goes through ?.
     */
    private val logger: Logger? by lazy { application.let { if (it is LogModule) it.logger else null } }

    //Modules
    private lateinit var jobsModule: JobsModule
    /**
     * These lateinit modules are all the same application object cast to different interfaces;
     * they are only valid after initModules has run, so onCreate calls it before anything else.
     */
    internal lateinit var poisModule: PoisModule
    private lateinit var formsModule: FormsModule
    private lateinit var authApiClient: AuthApiClient
    /**
     * Optional: it remains null unless the application also implements AnalyticsModule, and
     * analytics events are skipped through ?. in that case.
     */
    private var analyticsRepo: AnalyticsRepository? = null

    /**
     * The four required interfaces are checked together, so the casts below cannot fail; if any
     * one is missing, the activity throws IllegalArgumentException from onCreate and never shows.
     */
    private fun initModules() {
        if (application is JobsModule &&
                application is PoisModule &&
                application is FormsModule &&
                application is AuthApiClient) {
            jobsModule = application as JobsModule
            poisModule = application as PoisModule
            formsModule = application as FormsModule
            authApiClient = application as AuthApiClient
            if (application is AnalyticsModule) {
                analyticsRepo = (application as AnalyticsModule).analyticsRepository
            }
        } else
            throw IllegalArgumentException("Must implement ${JobsModule::class.simpleName}, ${PoisModule::class.simpleName} and ${AuthApiClient::class.simpleName} in your application class")
    }

    /**
     * Set while the place picker is open and cleared in onDismissSelectPoiDialog; onResume uses it
     * to restart location updates when the picker is still visible.
     */
    private var selectPoiDialog: SelectPoiFragment? = null
    /**
     * The best fix seen so far; it serves as the baseline isBetterThan compares new fixes against.
     */
    private var mLocation: Location? = null
    private lateinit var mLocationManager: LocationManager
    /**
     * At most one progress dialog is kept; toggleProgress checks it before showing another and
     * clears it on hide.
     */
    private var progressDialog: ProgressDialog? = null
    private lateinit var newJobViewModel: NewJobViewModel
    /**
     * True once a place has been picked and false again after it is removed; it decides whether
     * location updates continue in onResume and after the picker closes.
     */
    private var poiIsSelected = false
    /**
     * Set only when the Intent carries EXTRA_JOB; the options menu reads it to label the action
     * Save instead of Create.
     */
    private var isEdit = false
    private var jobToEdit: Job? = null
    /**
     * Runs the job-loading coroutine on the main thread; cancelled in onDestroy so a pending POI
     * lookup does not touch destroyed views.
     */
    private val jobScope = MainScope()
    /**
     * The adapter reports removals back to this activity; its current data is also handed to the
     * forms dialog as the preselected set.
     */
    private val formsAdapter = DeletableFormsAdapter(this)

    /**
     * Order matters here: modules and layout come first, then the view model, because the text
     * watcher, observers and coroutine below all call newJobViewModel.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initModules()
        registerLogoutReceiver(this)
        setContentView(R.layout.jobs_lib_activity_new_job)
        mLocationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        // Default result for every exit path; only a successful edit replaces it with RESULT_OK
        // and the edited job.
        setResult(Activity.RESULT_CANCELED)

        setSupportActionBar(toolbar)
        setupViewModels()
        setClickListeners()
        formsRecyclerView.layoutManager = LinearLayoutManager(this)
        formsRecyclerView.adapter = formsAdapter
        edtJobName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every keystroke is sent to the view model so it can update the title error state
                // and create button.
                newJobViewModel.evaluateTitle(s.toString())
            }

        })
        //OBTENER DATOS DEL INTENT
        val extras = intent.extras
        // Runs on the main dispatcher, so the view calls inside are safe; only the POI lookup is
        // moved to the IO dispatcher.
        jobScope.launch {
            // Automatic formatting is off and the country picker is bound to the number field,
            // starting on the device locale's country.
            job_new_phone_prefix.setNumberAutoFormattingEnabled(false)
            job_new_phone_prefix.registerCarrierNumberEditText(job_new_phone_input)
            val countryCode = Locale.getDefault().country
            job_new_phone_prefix.setDefaultCountryUsingNameCode(countryCode)
            job_new_phone_prefix.resetToDefaultCountry()
            // Presence of EXTRA_JOB switches to edit mode; the cast throws ClassCastException if
            // the extra is not a Job.
            if (extras != null && extras.containsKey(EXTRA_JOB)) {
                extras.get(EXTRA_JOB)?.let { jobParcelable ->
                    (jobParcelable as Job)
                    isEdit = true
                    jobToEdit = jobParcelable
                    toolbar.titleResource = R.string.edit_job

                    edtJobName.setText(jobParcelable.objective)
                    edtJobDescription.setText(jobParcelable.description)
                    job_new_address_input.setText(jobParcelable.address)
                    // Each field is filled in its own try block, so a failure is only logged and
                    // the remaining fields are still filled.
                    try {
                        job_contact_name_input.setText(jobParcelable.contactName)
                    } catch (e: Exception) {
                        logger?.w("Failed to set phone number ${jobParcelable.contactPhone}", e)
                    }

                    try {
                        job_contact_email_input.setText(jobParcelable.contactEmail)
                    } catch (e: Exception) {
                        logger?.w("Failed to set phone number ${jobParcelable.contactPhone}", e)
                    }

                    try {
                        // setFullNumber splits a full international number between the country
                        // picker and the number field; if it throws, the default country stays
                        // selected.
                        job_new_phone_prefix.setFullNumber(jobParcelable.contactPhone)
                    } catch (e: Exception) {
                        logger?.w("Failed to set phone number ${jobParcelable.contactPhone}", e)
                    }
                    // The place and its group are loaded off the main thread and returned as a
                    // pair for destructuring.
                    val (poi, poiGroup) = withContext(Dispatchers.IO) {
                        loadPoiAndGroup(this@NewJobActivity, jobParcelable)
                    }

                    // The view model is filled with the job and its place first; type and status
                    // ids are then set through their own setters, which feed the observers that
                    // redraw those rows.
                    newJobViewModel.fillJobAndPoi(jobParcelable, poi, poiGroup)
                    newJobViewModel.setSelectedJobTypeId(jobParcelable.jobTypeId)
                    newJobViewModel.setSelectedJobStatusById(jobParcelable.status)
                }
            }
        }
        // Leaving the name field empty shows the required message; this listener only shows it,
        // while hiding is left to the view model's HIDE state.
        edtJobName.requestFocus()
        edtJobName.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus && !isValidJobTitle()) {
                txtTitleRequired.visibility = View.VISIBLE
            }
        }


    }

    /**
     * Whitespace-only names count as empty: "   " trims to "" and fails the check.
     */
    private fun isValidJobTitle() = edtJobName.text?.trim().toString().isNotBlank()

    /**
     * The last known fix is read on every resume; updates start if a place is already chosen, or
     * if the place picker is open and visible.
     */
    override fun onResume() {
        super.onResume()

        mLocation = determineLocation()
        if (!poiIsSelected) {
            selectPoiDialog?.run { if (isVisible) requestLocationUpdates() }
        } else {
            requestLocationUpdates()
        }

        // Only a non-null fix is pushed, so the view model keeps its previous location when none
        // is cached.
        mLocation?.let { newJobViewModel.setLocation(it) }
    }

    override fun onPause() {
        super.onPause()

        // Stops updates whenever the screen leaves the foreground; onResume decides whether to
        // start them again.
        removeLocationUpdates()
    }

    /**
     * GPS is preferred over the network provider; null is returned without fine-location
     * permission or when neither provider has a cached fix.
     */
    private fun determineLocation(): Location? {
        if (hasLocationPermissions()) {
            val gpsLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            val networkLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

            if (gpsLocation != null) {
                return gpsLocation
            } else if (networkLocation != null) {
                return networkLocation
            }
        }

        return null
    }

    /**
     * Mirrors the view model's createEnabled LiveData and is read each time the menu is rebuilt.
     */
    private var createEnabled = true

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.new_job_menu, menu)
        // Called again after every invalidateOptionsMenu, so both the title and the enabled state
        // follow isEdit and createEnabled.
        menu?.findItem(R.id.action_create)?.title = if (isEdit) getString(R.string.save) else getString(R.string.create)
        menu?.findItem(R.id.action_create)?.isEnabled = createEnabled
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.action_create -> {
                // Every text field is trimmed before being passed on, so surrounding spaces never
                // reach the view model.
                val userId = authApiClient.stsaPrefs.userId
                val jobName = edtJobName.text?.trim().toString()
                val jobDescription = edtJobDescription.text?.trim().toString()
                val jobAddress = job_new_address_input.text?.trim().toString()
                val contactName = job_contact_name_input.text?.trim().toString()
                val contactEmail = job_contact_email_input.text?.trim().toString()
                // Keeps only '+' and digits, so "+1 (555) 123-4567" becomes "+15551234567"; if
                // reading the number throws, only the default country code with '+' is sent.
                val contactPhone = try {
                    // Keep only digits and the plus sign
                    job_new_phone_prefix.fullNumberWithPlus.replace("[^+0-9]".toRegex(), "")
                } catch (e: Exception) {
                    logger?.w("Failed to get phone number with prefix", e)
                    job_new_phone_prefix.defaultCountryCodeWithPlus
                }
                // Validation and saving happen in the view model; this callback only reacts to the
                // outcome it reports.
                newJobViewModel.handleCreateOrEdit(userId, jobName, jobDescription, jobAddress, contactName, contactEmail, contactPhone) {
                    when (it.result) {
                        // For an overlap, the conflicting job from the result is shown in the
                        // dialog; any result not listed below leaves the screen open unchanged.
                        EditJobResult.Result.ERROR_JOB_INTERSECTION -> {
                            showJobIntersectionErrorDialog(it.job)
                        }
                        EditJobResult.Result.ERROR_JOB_WITH_SAME_NAME -> {
                            showJobWithSameNameErrorDialog()
                        }
                        EditJobResult.Result.SUCCESS_EDIT -> {
                            analyticsRepo?.logEvent(JobAnalytics.Event.JOB_EDITED)
                            // The result's job is asserted non-null here; the edited job goes both
                            // to the module callback and back to the caller via EXTRA_JOB.
                            jobsModule.jobEditedCallback(it.job!!)
                            val editedJobIntent = Intent()
                            editedJobIntent.putExtra(EXTRA_JOB, it.job)
                            setResult(Activity.RESULT_OK, editedJobIntent)
                            finish()
                        }
                        EditJobResult.Result.SUCCESS_CREATE -> {
                            analyticsRepo?.logEvent(JobAnalytics.Event.JOB_CREATED)
                            // After a create the activity finishes without calling setResult, so
                            // the caller gets the RESULT_CANCELED set in onCreate.
                            jobsModule.jobCreatedCallback(it.job!!)
                            Toast.makeText(this@NewJobActivity, getString(R.string.job_created_successfully), Toast.LENGTH_LONG).show()
                            finish()
                        }
                        else -> {
                            // do nothing
                        }
                    }
                }
            }
        }

        // Only home returns early; the create action still falls through to the superclass result.
        return super.onOptionsItemSelected(item)
    }

    /**
     * The only button returns focus to the name field so the user can change it.
     */
    private fun showJobWithSameNameErrorDialog() {
        alert {
            titleResource = R.string.error
            messageResource = R.string.error_job_with_same_name
            positiveButton(getString(R.string.change)) { edtJobName.requestFocus() }
        }.show()
    }

    /**
     * With a conflicting job, its date ("MMM dd, yyyy") and start and end times ("hh:mm a") are
     * formatted into a styled message; without one, a generic message is used.
     */
    private fun showJobIntersectionErrorDialog(conflictingJob: Job?) {
        val spannedMessage = if (conflictingJob != null) {
            val date = conflictingJob.startDateTime?.toString("MMM dd, yyyy")
            val startTime = conflictingJob.startDateTime?.toString("hh:mm a")
            val endTime = conflictingJob.endDateTime?.toString("hh:mm a")
            SpannableTextUtils.getSpannedText(getString(R.string.error_job_intersection, conflictingJob.objective, date, startTime, endTime))
        } else {
            getString(R.string.error_job_intersection_default)
        }
        alert {
            titleResource = R.string.error
            message = spannedMessage
            positiveButton(android.R.string.ok) { }
        }.show()
    }

    /**
     * The factory receives the application; every observer uses the activity as lifecycle owner,
     * so updates only reach the views while it is active.
     */
    private fun setupViewModels() {
        val viewModelFactory = ViewModelFactory(application)
        newJobViewModel = ViewModelProvider(this, viewModelFactory).get(NewJobViewModel::class.java)
        // The type row is hidden when there are no types, and its click handler is rebound on each
        // emission so the dialog always gets the latest list.
        newJobViewModel.jobTypes.observe(this) { jobTypes ->
            new_job_select_job_type_layout.visibility = if (jobTypes.isNullOrEmpty()) View.GONE else View.VISIBLE
            new_job_select_job_type_layout.setOnClickListener {
                showSelectJobTypeDialog(jobTypes)
            }
        }

        newJobViewModel.selectedJobTypeId.observe(this) { selectedJobTypeId ->
            val selectedJobType = newJobViewModel.jobTypes.value?.firstOrNull { it.id == selectedJobTypeId }
            new_job_type_text.visibility = if (selectedJobType == null) View.GONE else View.VISIBLE
            // With no type, the label is large and gray with a chevron; with a type, it shrinks
            // and a close icon clears the selection by setting the id to null.
            if (selectedJobType == null) {
                new_job_type_label.textSize = 16F
                new_job_type_label.textColor = ContextCompat.getColor(this@NewJobActivity, R.color.gray_text_2)
                new_job_type_remove_icon.setImageResource(R.drawable.ic_chevron_right_gray_24dp)
                new_job_type_remove_icon.setOnClickListener(null)
            } else {
                new_job_type_label.textSize = 12F
                new_job_type_label.textColor = ContextCompat.getColor(this@NewJobActivity, R.color.jobs_lib_color_gray_text)
                new_job_type_remove_icon.setImageResource(R.drawable.ic_close_black_24px)
                new_job_type_text.text = selectedJobType.name
                new_job_type_remove_icon.setOnClickListener { newJobViewModel.setSelectedJobTypeId(null) }
            }

        }

        newJobViewModel.pendingJobStatuses.observe(this) { pendingJobStatuses ->
            if (pendingJobStatuses != null && pendingJobStatuses.size > 1) {
                new_job_status_arrow_icon.visibility = View.VISIBLE
                new_job_select_job_status_layout.setOnClickListener {
                    showSelectJobStatusDialog(pendingJobStatuses)
                }
            } else {
                new_job_status_arrow_icon.visibility = View.GONE
                new_job_select_job_status_layout.setOnClickListener(null)
            }
        }

        newJobViewModel.getSelectedStatus().observe(this) { selectedStatus ->
            new_job_select_job_status_layout.visibility = if (selectedStatus != null) View.VISIBLE else View.GONE
            if (selectedStatus != null) {
                new_job_status_icon.setColorFilter(selectedStatus.color.parseColor(this@NewJobActivity))
                new_job_status_text.text = selectedStatus.name
            }
        }

        newJobViewModel.getDateStr().observe(this) { populateStartDate(it) }
        newJobViewModel.getStartTimeStr().observe(this) { populateStartHour(it) }
        newJobViewModel.getEndTimeStr().observe(this) { populateEndHour(it) }
        newJobViewModel.getDurationStr().observe(this) { populateDuration(it) }
        newJobViewModel.getPoi().observe(this) { populatePoi(it) }
        // A null subtitle leaves the previous distance text in place.
        newJobViewModel.getPoiSubtitle().observe(this) { poiDistance ->
            if (poiDistance != null) poiLayout.findViewById<AppCompatTextView>(R.id.txtDistance).text = poiDistance
        }
        // The place color falls back to poi_without_group when it cannot be parsed, and to light
        // gray when there is no color.
        newJobViewModel.getPoiColor().observe(this) { poiColor ->
            if (poiColor != null) poiLayout.findViewById<AppCompatImageView>(R.id.imgTack).setColorFilter(poiColor.parseColor(this@NewJobActivity, R.color.poi_without_group))
            else poiLayout.findViewById<AppCompatImageView>(R.id.imgTack).setColorFilter(Color.LTGRAY)
        }
        // Null emissions are ignored, so the list keeps showing the last non-null set of forms.
        newJobViewModel.getSelectedForms().observe(this) { forms ->

            if (forms != null) {
                formsAdapter.setData(forms)

            }

        }
        // SHOW_OR_SHAKE shakes the message if it is already visible and only shows it otherwise;
        // null leaves it as it is.
        newJobViewModel.getShowTitleRequiredError().observe(this) { state ->
            when (state) {
                SHOW -> txtTitleRequired.visibility = View.VISIBLE
                HIDE -> txtTitleRequired.visibility = View.GONE
                SHOW_OR_SHAKE -> shakeOrShow(txtTitleRequired)
                null -> {
                    // do nothing
                }
            }

        }
        newJobViewModel.getShowInvalidTimesMessage().observe(this) { state ->
            when (state) {
                SHOW -> txtTimeError.visibility = View.VISIBLE
                HIDE -> txtTimeError.visibility = View.GONE
                SHOW_OR_SHAKE -> shakeOrShow(txtTimeError)
                null -> {
                    // do nothing
                }
            }

        }
        // Creating and editing share one progress dialog; a null flag counts as false and hides
        // it.
        newJobViewModel.getShowCreatingProgress().observe(this) { show -> toggleProgress(show == true, false) }
        newJobViewModel.getShowEditingProgress().observe(this) { show -> toggleProgress(show == true, true) }
        // The menu is rebuilt so onCreateOptionsMenu applies the new enabled state.
        newJobViewModel.getCreateEnabled().observe(this) { enabled ->
            createEnabled = enabled
            invalidateOptionsMenu()
        }

        newJobViewModel.recurrence.observe(this) { recurrence ->
            setRecurrenceText(recurrence)
        }
    }

    /**
     * The currently selected type, if any, is passed in so the dialog can mark it; an empty list
     * opens nothing.
     */
    private fun showSelectJobTypeDialog(jobTypes: List<JobType>?) {
        if (!jobTypes.isNullOrEmpty()) {
            val selectedJobType = jobTypes.firstOrNull { it.id == newJobViewModel.selectedJobTypeId.value }
            val dialog = SelectJobTypeDialogFragment.newInstance(jobTypes, selectedJobType)
            dialog.show(supportFragmentManager.beginTransaction(), SelectJobTypeDialogFragment.TAG)
        }
    }

    /**
     * The current status is handed to the dialog as the preselected entry.
     */
    private fun showSelectJobStatusDialog(pendingJobStatuses: List<JobStatus>) {
        if (pendingJobStatuses.isNotEmpty()) {
            val dialog = SelectJobStatusDialogFragment.newInstance(pendingJobStatuses, newJobViewModel.getSelectedStatus().value)
            dialog.show(supportFragmentManager.beginTransaction(), SelectJobStatusDialogFragment.TAG)
        }
    }

    /**
     * No recurrence text means the job does not repeat, shown in gray with an inert chevron;
     * otherwise the text is black and the close icon removes the recurrence.
     */
    private fun setRecurrenceText(recurrence: Recurrence?) {
        val recurrenceText = recurrence.getRecurrenceText(this)
        if (recurrenceText == null) {
            new_job_recurrence_text.apply {
                setText(R.string.do_not_repeat)
                textColorResource = R.color.gray_text_2
            }
            new_job_remove_recurrence_icon.apply {
                setImageResource(R.drawable.ic_chevron_right_gray_24dp)
                setOnClickListener(null)
            }
        } else {
            new_job_recurrence_text.text = recurrenceText
            new_job_recurrence_text.apply {
                textColorResource = android.R.color.black
            }
            new_job_remove_recurrence_icon.apply {
                setImageResource(R.drawable.ic_close_white_24dp)
                setOnClickListener { newJobViewModel.removeRecurrence() }
            }
        }
    }

    /**
     * The first call only reveals the message; later calls on an already visible message play the
     * shake animation.
     */
    private fun shakeOrShow(view: TextView) {
        if (view.isVisible) {
            val shake = AnimationUtils.loadAnimation(this, R.anim.shake)
            view.startAnimation(shake)
        } else view.visibility = View.VISIBLE
    }

    /**
     * Without a start hour, the end hour row and the remove button are hidden and the label reads
     * as a plain hour placeholder.
     */
    private fun populateStartHour(startHourString: String?) {
        if (startHourString != null) {
            endHourLayout.visibility = View.VISIBLE
            labelStartHour.setText(R.string.start_hour)
            txtStartHour.text = startHourString
            txtStartHour.setTextColor(Color.BLACK)
            imgBtnRemoveHours.visibility = View.VISIBLE
        } else {
            endHourLayout.visibility = View.GONE
            labelStartHour.setText(R.string.hour)
            txtStartHour.setText(R.string.no_scheduled_hour)
            txtStartHour.setTextColor(ContextCompat.getColor(this, R.color.gray_text_2))
            imgBtnRemoveHours.visibility = View.GONE
        }
    }

    private fun populateEndHour(endHourString: String?) {
        // Null keeps the old text; the row is already hidden by populateStartHour when there is no
        // start hour.
        if (endHourString != null) txtEndHour.text = endHourString
    }

    /**
     * The duration line is hidden whenever the view model has no duration.
     */
    private fun populateDuration(durationStr: String?) {

        if (durationStr != null) {
            txtDuration.visibility = View.VISIBLE
            txtDuration.text = getString(R.string.duration_colon, durationStr)
        } else {
            txtDuration.visibility = View.GONE
        }
    }

    private fun populateStartDate(dateString: String?) {

        // A missing date shows a placeholder in the theme accent color; a real date is shown in
        // black.
        if (dateString == null) {
            txtDate.text = getString(R.string.no_start_date)
            txtDate.setTextColor(this.accentColor())
        } else {
            txtDate.text = dateString
            txtDate.setTextColor(Color.BLACK)
        }
    }

    /**
     * A new indeterminate, non-cancelable dialog is created only when none is showing; hiding
     * dismisses it and drops the reference.
     */
    private fun toggleProgress(showProgress: Boolean, isEdit: Boolean) {
        if (showProgress) {
            if (progressDialog == null || progressDialog?.isShowing == false) {
                if (isEdit) {
                    progressDialog = ProgressDialog.show(this, null, getString(R.string.saving_changes), true, false)
                } else {
                    progressDialog = ProgressDialog.show(this, null, getString(R.string.creating_job), true, false)
                }
            }
        } else {
            progressDialog?.dismiss()
            progressDialog = null
        }
    }

    /**
     * Without a place, the place card is hidden and the any-place message is shown; the card's
     * remove button is set to clear the place.
     */
    private fun populatePoi(poi: LibraryPoi?) {
        if (poi == null) {
            poiLayout.visibility = View.GONE
            txtCompleteInAnyPlace.visibility = View.VISIBLE
        } else {
            poiLayout.findViewById<AppCompatTextView>(R.id.txtName).text = poi.name
            poiLayout.findViewById<AppCompatImageButton>(R.id.imgBtnRemovePoi).setOnClickListener { newJobViewModel.removePoi() }
            poiLayout.visibility = View.VISIBLE
            txtCompleteInAnyPlace.visibility = View.GONE
        }
    }

    //SET CLICKS
    private fun setClickListeners() {
        // Each row opens its picker; the remove-hours button clears both start and end times
        // through the view model.
        startDateLayout.setOnClickListener { showDateDialog() }
        startHourLayout.setOnClickListener { showStartTimeDialog() }
        endHourLayout.setOnClickListener { showEndTimeDialog() }
        imgBtnRemoveHours.setOnClickListener { newJobViewModel.removeHours() }
        selectPoiLayout.setOnClickListener { showPlaceDialog() }
        addFormLayout.setOnClickListener { showFormsDialog() }
        job_phone_from_contact_button.setOnClickListener { pickContact() }
        recurrenceLayout.setOnClickListener { showRecurrenceDialog() }
    }

    /**
     * The current recurrence is passed in so the dialog can open with it preselected.
     */
    private fun showRecurrenceDialog() {
        RecurrenceDialog.show(supportFragmentManager, newJobViewModel.currentRecurrence())
    }

    override fun onDefaultRecurrenceSelected(frequency: Int) {
        newJobViewModel.setDefaultRecurrence(frequency)
    }

    override fun onRemoveRecurrence() {
        newJobViewModel.removeRecurrence()
    }

    /**
     * Choosing the custom option opens a second dialog, prefilled with the current recurrence.
     */
    override fun onCustomRecurrenceSelected() {
        CustomRecurrenceDialog.show(supportFragmentManager, newJobViewModel.currentRecurrence())
    }

    override fun onCustomRecurrenceSelected(frequency: Int, interval: Int, endDate: LocalDateTime?) {
        newJobViewModel.setCustomRecurrence(frequency, interval, endDate)
    }

    /**
     * With permission the picker opens at once; otherwise a rationale dialog may come first, and
     * the grant is handled in onRequestPermissionsResult.
     */
    private fun pickContact() {
        if (hasContactsPermission()) {
            startPickContactActivity()
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                alert {
                    titleResource = R.string.permission_required
                    messageResource = R.string.jobs_contacts_permission_rationale
                    positiveButton(android.R.string.ok) {
                        ActivityCompat.requestPermissions(this@NewJobActivity, arrayOf(Manifest.permission.READ_CONTACTS), REQUEST_PERMISSION_READ_CONTACTS)
                    }
                }.show()
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_CONTACTS), REQUEST_PERMISSION_READ_CONTACTS)
            }
        }
    }

    private fun hasContactsPermission() = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    private fun startPickContactActivity() {
        // The phone content type limits the picker to phone entries, and the picked row comes back
        // in onActivityResult.
        val pickContactIntent = Intent(Intent.ACTION_PICK)
        pickContactIntent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE // Show user only contacts w/ phone numbers
        startActivityForResult(pickContactIntent, REQUEST_PICK_CONTACT)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_PERMISSION_READ_CONTACTS -> {
                // Only a granted first result opens the picker; a denial does nothing further.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startPickContactActivity()
                }
            }
        }

    }

    /**
     * The preselected forms are set after show, taken from the adapter's current list.
     */
    private fun showFormsDialog() {
        val dialog = SelectFormsDialogFragment()
        dialog.show(supportFragmentManager.beginTransaction(), SelectFormsDialogFragment.TAG)
        dialog.setSelectedForms(formsAdapter.data)

    }

    /**
     * The create-place button appears only when the user's preferences allow it and the manifest
     * flag is also set.
     */
    private fun showPlaceDialog() {
        val isPoiCreationEnabled = getPoiCreationEnabled()
        selectPoiDialog = SelectPoiFragment.show(
                supportFragmentManager,
                true,
                showCreatePoiFAB = authApiClient.stsaPrefs.isRefPointCreate() && isPoiCreationEnabled
        )
    }

    /**
     * Reads a boolean from the application's manifest meta-data; missing meta-data or a missing
     * key both give false.
     */
    private fun getPoiCreationEnabled() = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).run {
        metaData?.getBoolean("jobs_module_poi_creation_enabled", false) ?: false
    }

    /**
     * Only closes the picker; the activity itself starts no creation flow here.
     */
    override fun onCreatePoiFABClicked(dialog: Dialog?) {
        dialog?.dismiss()
    }

    /**
     * Location updates are stopped after the picker closes unless a place was actually chosen.
     */
    override fun onDismissSelectPoiDialog() {
        selectPoiDialog = null
        if (!poiIsSelected) removeLocationUpdates()
    }

    /**
     * Marks a place as chosen, stores it with its group, and replaces the remove button's handler
     * so removing also clears poiIsSelected.
     */
    override fun onPoiSelected(dialog: Dialog?, poi: Poi, poiGroup: PoiGroup?, location: Location?) {
        poiIsSelected = true
        newJobViewModel.setPoi(poi)
        newJobViewModel.setPoiGroup(poiGroup)
        poiLayout.findViewById<AppCompatImageButton>(R.id.imgBtnRemovePoi).setOnClickListener {
            poiIsSelected = false
            newJobViewModel.setPoi(null)
        }
        dialog?.dismiss()
    }

    /**
     * Choosing a free location only closes the picker and toasts it; nothing is stored in the view
     * model.
     */
    override fun onAnyLocationSelected(dialog: Dialog?, location: PlainLocation, address: String?) {
        dialog?.dismiss()
        Toast.makeText(this, "Location: $location", Toast.LENGTH_LONG).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_PICK_CONTACT -> if (resultCode == Activity.RESULT_OK && data != null) {
                // The picked phone is reduced to '+' and digits; an empty result leaves the fields
                // untouched.
                val contactPhone = ContactInfo.getContactPhone(this, data).replace("[^+0-9]".toRegex(), "")
                if (contactPhone.isNotEmpty()) {
                    // A number with '+' is split into country and national parts, falling back to
                    // raw text in the number field; without '+', the digits go under the current
                    // country.
                    if (contactPhone.startsWith("+"))
                        try {
                            job_new_phone_prefix.setFullNumber(contactPhone)
                        } catch (e: Exception) {
                            job_new_phone_input.setText(contactPhone)
                        }
                    else job_new_phone_input.setText(contactPhone)
                }
            }
        }
    }

    /**
     * The view model uses 1-based months while the picker uses 0-based ones, so March is passed as
     * 2 and a picked 2 is stored back as 3; past dates are blocked.
     */
    private fun showDateDialog() {
        val (year, monthOfYear, dayOfMonth) = newJobViewModel.getCalendarDate()
        val datePickerDialog = DatePickerDialog.newInstance({ _, mYear, mMonth, mDay -> newJobViewModel.setDate(mYear, mMonth + 1, mDay) }, year, monthOfYear - 1, dayOfMonth)
        datePickerDialog.setTitle(getString(R.string.scheduled_date))
        datePickerDialog.minDate = Calendar.getInstance()
        datePickerDialog.show(supportFragmentManager, "new_job_date_dialog")
    }

    /**
     * Opens in 12-hour mode at the current start time, with the end time, if any, as the maximum.
     */
    internal fun showStartTimeDialog() {
        val startTime = newJobViewModel.getStartTime()
        val endTime = newJobViewModel.getNullableEndTime()

        val timePicker = TimePickerDialog.newInstance({ _, hourOfDay, minute, _ ->
            newJobViewModel.setStartTime(hourOfDay, minute)
        }, startTime.hourOfDay, startTime.minuteOfHour, false)

        timePicker.setTitle(getString(R.string.select_start_time))
        endTime?.let {
            timePicker.setMaxTime(Timepoint(endTime.hourOfDay, endTime.minuteOfHour))
        }
        // For a job today, the minimum is now; if now is already past the end time, the end is
        // moved an hour ahead (14:20 gives 15:20) or to 23:59 during hour 23.
        if (newJobViewModel.localStartDay == LocalDate.now()) {
            val nowCal = Calendar.getInstance()
            val now = Timepoint(nowCal.get(Calendar.HOUR_OF_DAY), nowCal.get(Calendar.MINUTE))
            if (endTime != null && now > Timepoint(endTime.hourOfDay, endTime.minuteOfHour)) {
                val (endTimeHour, endTimeMinute) = if (now.hour == 23) 23 to 59 else ((now.hour + 1) to now.minute)
                newJobViewModel.setEndTime(endTimeHour, endTimeMinute)
                timePicker.setMaxTime(Timepoint(endTimeHour, endTimeMinute))
            }
            timePicker.setMinTime(now)
        }
        // Cancelling restores the end time captured before the dialog opened, undoing the
        // adjustment above.
        timePicker.setOnCancelListener {
            endTime?.also { newJobViewModel.setEndTime(it.hourOfDay, it.minuteOfHour) }
        }
        timePicker.showNow(supportFragmentManager, "startTimePickerDialog")
    }

    /**
     * The end picker cannot go earlier than the start time when one is set.
     */
    private fun showEndTimeDialog() {
        val endTime = newJobViewModel.getEndTime()
        val startTime = newJobViewModel.getNullableStartTime()
        val timePicker = TimePickerDialog.newInstance({ _, hourOfDay, minute, _ ->
            newJobViewModel.setEndTime(hourOfDay, minute)
        }, endTime.hourOfDay, endTime.minuteOfHour, false)

        timePicker.setTitle(getString(R.string.select_end_time))
        startTime?.run {
            timePicker.setMinTime(Timepoint(startTime.hourOfDay, startTime.minuteOfHour))
        }
        timePicker.showNow(supportFragmentManager, "endTimePickerDialog")
    }

    /**
     * The whole selection from the dialog replaces the view model's forms; the adapter then
     * updates through its observer.
     */
    override fun onFormsSelected(forms: List<FormSummaryDAO>) {
        newJobViewModel.setForms(forms)
    }

    override fun onFormRemoved(form: FormSummaryDAO) {
        newJobViewModel.removeForm(form)
    }

    /**
     * Fixes without accuracy, or with accuracy of 100 m or worse, are dropped; an accepted fix
     * becomes the new baseline and goes to the view model.
     */
    override fun onLocationChanged(location: Location) {
        if ((location.hasAccuracy() && location.accuracy < 100 && isBetterThan(location, mLocation))) {

            mLocation = location

            newJobViewModel.setLocation(location)
        }
    }

    // determine if location data is an improvement
    private fun isBetterThan(thisLocation: Location, location: Location?): Boolean {
        // Either condition is enough: a newer fix is accepted even when less accurate (old 50 m,
        // new 80 m), and an older fix is accepted when at least as accurate.
        if (location == null) return true    // No baseline to compare with

        val isNewer: Boolean = thisLocation.time - location.time > 0

        val isImproved = thisLocation.accuracy - location.accuracy <= 0
        return isNewer || isImproved

    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}

    /**
     * Only fine location is checked, so coarse-only permission yields no cached location.
     */
    private fun hasLocationPermissions(): Boolean {
        return ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Without fine permission, the user sees a rationale or a direct request; a grant is not
     * handled in onRequestPermissionsResult, so updates begin on a later call to this method.
     */
    private fun requestLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                alert {
                    titleResource = R.string.permission_not_granted
                    messageResource = R.string.jobs_location_permission_rationale_not_required
                    positiveButton(android.R.string.ok) {
                        ActivityCompat.requestPermissions(this@NewJobActivity,
                                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                REQUEST_PERMISSION_LOCATION)
                    }
                    negativeButton(android.R.string.no) { }
                }.show()
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        REQUEST_PERMISSION_LOCATION)
            }
        } else {
            // GPS, network and passive providers all report to onLocationChanged at most every 30
            // seconds or 20 metres, where fixes are filtered.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000L, 20f, this)
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000L, 20f, this)
            mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 30000L, 20f, this)
        }
    }

    private fun removeLocationUpdates() {
        // Removal is skipped only when neither fine nor coarse permission is held.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED)) {
            return
        }
        mLocationManager.removeUpdates(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops any job-loading coroutine still waiting on its POI lookup.
        jobScope.cancel()
    }

    /**
     * Only the id is stored; the type row is redrawn by the selectedJobTypeId observer.
     */
    override fun onJobTypeSelected(jobType: JobType) {
        newJobViewModel.setSelectedJobTypeId(jobType.id)
    }

    override fun onJobStatusSelected(jobStatus: JobStatus) {
        newJobViewModel.setSelectedJobStatus(jobStatus)
    }

    /**
     * EXTRA_JOB is public because callers use it both to pass a job for editing and to read the
     * edited job back from the result.
     */
    companion object {
        /**
         * The permission request codes share a space with each other, and the activity-result code
         * is matched separately in onActivityResult.
         */
        private const val REQUEST_PERMISSION_LOCATION = 1
        private const val REQUEST_PERMISSION_READ_CONTACTS = 2
        private const val REQUEST_PICK_CONTACT = 2
        const val EXTRA_JOB = "extra_job"
    }
}

/**
 * Returns the theme's colorAccent as a packed color int, used for the missing-date placeholder.
 */
@ColorInt
fun Context.accentColor(): Int = fetchColorResource(R.attr.colorAccent)

/**
 * Reads one color attribute from a styled-attributes array, gives 0 if it cannot be resolved, and
 * recycles the array before returning.
 */
fun Context.fetchColorResource(@AttrRes res: Int): Int {
    val typedValue = TypedValue()
    val array = obtainStyledAttributes(typedValue.data, intArrayOf(res))
    val color = array.getColor(0, 0)

    array.recycle()

    return color
}

/**
 * Null recurrence, null interval or an interval below 1 all give null, which the caller shows as
 * not repeating.
 */
fun Recurrence?.getRecurrenceText(context: Context): String? {
    if (this?.interval == null || this.interval!! < 1) return null
    // Frequency codes: 1 hourly, 2 daily, 5 weekdays, 3 weekly, anything else monthly
    val frequency = if (this.interval == 1) {
        val frequency = when (this.frequency) {
            Recurrence.FREQUENCY_HOURLY -> context.getString(R.string.recurrence_hour)
            Recurrence.FREQUENCY_DAILY -> context.getString(R.string.recurrence_day)
            Recurrence.FREQUENCY_WEEKDAYS -> context.getString(R.string.recurrence_weekday)
            Recurrence.FREQUENCY_WEEKLY -> context.getString(R.string.recurrence_week)
            else -> context.getString(R.string.recurrence_month)
        }
        "${context.getString(R.string.repeat)} $frequency"
    } else {
        val frequency = when (this.frequency) {
            Recurrence.FREQUENCY_HOURLY -> context.getString(R.string.recurrence_hours)
            Recurrence.FREQUENCY_DAILY -> context.getString(R.string.recurrence_days)
            Recurrence.FREQUENCY_WEEKDAYS -> context.getString(R.string.recurrence_weekdays)
            Recurrence.FREQUENCY_WEEKLY -> context.getString(R.string.recurrence_weeks)
            else -> context.getString(R.string.recurrence_months)
        }
        "${context.getString(R.string.repeat_every)} ${this.interval} $frequency"
    }
    // An end date, when present, is appended after "until" in "MMMM dd, yyyy" form; without one,
    // the label has no end.
    val builder = StringBuilder(frequency)
    this.endDate?.let {
        builder.append(" ")
        builder.append(context.getString(R.string.until))
        builder.append(" ")
        builder.append(it.toString("MMMM dd, yyyy"))
    }
    return builder.toString()
}
