/*
 * Drives the driver's home screen: it shows the assigned vehicle, cargo sliders, destination or
 * route, jobs and the vehicle's current state, all fed by LiveData observers on MainViewModel that
 * onCreate registers once. User actions go back to the view model as calls, while this activity
 * keeps the parts tied to views: the states bottom sheet and its slide animation, the odometer
 * dialog with its camera photo and on-device OCR, and a once-per-second timer for the current
 * state. The odometer flow spans several methods that share the photo path, URI, bitmap and last
 * typed value, and deleteLastPhoto resets all of them. POI lookups run on an activity-scoped
 * coroutine job, and onDestroy cancels that job together with the timer.
 */
package info.obvobex.driverapp.main

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.toColorInt
import androidx.core.net.toUri
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.squareup.picasso.Picasso

import info.obvobex.driverapp.R
import info.obvobex.driverapp.app.App
import info.obvobex.driverapp.data.AppDb
import info.obvobex.driverapp.data.JobsCount
import info.obvobex.driverapp.data.toLibPoi
import info.obvobex.driverapp.eventslist.EventsListActivity
import info.obvobex.driverapp.forms.FormsListActivity
import info.obvobex.driverapp.login.LoginActivity
import info.obvobex.driverapp.logout.registerLogoutReceiver
import info.obvobex.driverapp.models.DestinationPoi
import info.obvobex.driverapp.models.Driver
import info.obvobex.driverapp.models.Permissions
import info.obvobex.driverapp.models.Route
import info.obvobex.driverapp.models.RoutePoi
import info.obvobex.driverapp.models.State
import info.obvobex.driverapp.models.Vehicle
import info.obvobex.driverapp.route.RouteActivity
import info.obvobex.driverapp.selectpoi.SelectPoiActivity
import info.obvobex.driverapp.services.DownloadFormsWorker
import info.obvobex.driverapp.services.DownloadPoisWorker
import info.obvobex.driverapp.services.StatesDownloadWorker
import info.obvobex.driverapp.services.UsersDownloadWorker
import info.obvobex.driverapp.utils.ImageUtils
import info.obvobex.lib.jobs.JobsActivity
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.refuels.models.Refuel
import info.obvobex.lib.refuels.ui.RefuelFormActivity

import java.io.File
import java.io.IOException
import java.text.DecimalFormat
import java.util.Timer
import java.util.TimerTask
import java.util.regex.Pattern

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.odometer_alert_dialog.*
import kotlinx.android.synthetic.main.odometer_alert_dialog.view.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.alert
import org.jetbrains.anko.dip
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.longToast
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

/**
 * Also serves as the states grid's click listener, so taps on a state arrive in onStateClicked.
 */
class MainActivity : AppCompatActivity(), StatesAdapter.StateClickListener {

    /**
     * Assigned in setUpViewModels, which onCreate calls before any listener that uses it can fire.
     */
    lateinit var mainViewModel: MainViewModel
    private lateinit var statesBottomSheet: BottomSheetBehavior<View>
    /**
     * Parent job of poiScope; onDestroy cancels it, so pending database lookups stop delivering
     * results to views.
     */
    private val poiJob = Job()
    /**
     * Runs on the main dispatcher, so callbacks passed to retrievePoiFromDb can touch views
     * directly.
     */
    private val poiScope = CoroutineScope(Dispatchers.Main + poiJob)
    private val statesAdapter = StatesAdapter(this)
    /**
     * At most one odometer dialog is kept: showOdometerDialog dismisses the previous one, and the
     * dismiss listener resets this field to null.
     */
    private var currentOdometerDialog: AlertDialog? = null
    /**
     * Value sent with the last odometer update, used to refill the dialog when the view model
     * reports that update as failed.
     */
    private var lastOdometerInputValue: String? = null
    /**
     * Both must be granted before the camera is launched; tryToTakePicture requests only the ones
     * still missing.
     */
    private val permissions =
        arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * Set when a capture file is created and cleared by deleteLastPhoto;
     * validateOdometerFieldsAndUpdate treats a null here as no photo taken.
     */
    private var mCurrentPhotoURI: Uri? = null
    private var mCurrentPhotoPath: String? = null

    /**
     * Bitmap decoded from the captured file; it is encoded to Base64 and sent with the odometer
     * value.
     */
    private var currentOdometerPicture: Bitmap? = null

    private val seekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        // Only user drags reach the view model. The volume and weight observers set progress from
        // code, which arrives with isFromUser false, so those changes do not echo back.
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, isFromUser: Boolean) {
            if (seekBar != null && isFromUser) {
                if (seekBar == seekBarVolume) {
                    mainViewModel.updateVolume(progress.toDouble())
                } else if (seekBar == seekBarWeight) {
                    mainViewModel.updateWeight(progress.toDouble())
                }
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
            //ignore
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            //ignore
        }
    }

    /**
     * scheduleTimer replaces this for each new state start time, because a cancelled Timer cannot
     * take new tasks.
     */
    private var timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        registerLogoutReceiver(this)
        setSupportActionBar(toolbar)
        (application as App).apply {
            // The subtitle shows the server name followed by its address in parentheses, both read
            // from the App instance.
            toolbar.subtitle = "${getServerName()} (${getServer()})"
        }

        // The banner spacer starts hidden; showAssignedVehicleLayout makes it visible.
        upperBannerSpace.visibility = View.GONE

        // The height is known only after layout, so this listener waits for the first pass,
        // removes itself so it runs once, and then shifts the new-vehicle banner up from its
        // laid-out position.
        newAssignedVehicleLayout.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {

            override fun onGlobalLayout() {
                newAssignedVehicleLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                newAssignedVehicleLayout.translationY = -dip(newAssignedVehicleLayout.height).toFloat()
            }
        })
        // Observers must be registered before the states grid and bottom sheet are used, because
        // both read mainViewModel.
        setUpViewModels()

        // The column count is a resource, so it can differ by screen configuration.
        val numberOfColumns = resources.getInteger(R.integer.number_of_columns_for_states)
        statesRecyclerView.layoutManager = GridLayoutManager(this, numberOfColumns)
        statesRecyclerView.adapter = statesAdapter
        setUpStatesBottomView()

        swipeRefreshLayout.setOnRefreshListener {
            mainViewModel.refreshData()
        }

        btnEditOdometer.setOnClickListener {
            showOdometerDialog()
        }

        seekBarVolume.setOnSeekBarChangeListener(seekBarChangeListener)
        seekBarWeight.setOnSeekBarChangeListener(seekBarChangeListener)

        txtDestinationSelector.setOnClickListener {
            startActivityForResult<SelectPoiActivity>(REQUEST_SELECT_POI)
        }

        btnFillInspection.setOnClickListener {
            goToInspectionForms()
            // The banner is hidden half a second after the forms screen is started, not at once.
            Handler().postDelayed(
                {
                    mainViewModel.hideNewVehicleBanner()
                }, 500
            )
        }
        btnFillLater.setOnClickListener {
            mainViewModel.hideNewVehicleBanner()
        }

        // Restores the sheet position saved in onSaveInstanceState. When the sheet was expanded,
        // the header transformations are applied at full offset so the header matches the open
        // sheet without waiting for a slide.
        if (savedInstanceState != null) {
            val bottomSheetState =
                savedInstanceState.getInt(STATES_BOTTOM_SHEET_STATE, BottomSheetBehavior.STATE_COLLAPSED)
            statesBottomSheet.state = bottomSheetState
            if (bottomSheetState == BottomSheetBehavior.STATE_EXPANDED) {
                computeBottomSheetItemsTransformations(1f)
            }
        }

        // Schedules the POI download worker every time this activity is created.
        DownloadPoisWorker.schedulePoisDownload()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // onCreate reads this back under the same key.
        outState.putInt(STATES_BOTTOM_SHEET_STATE, statesBottomSheet.state)
    }

    /**
     * Uses a 600dp smallest-width threshold. On such screens the timer views stay in place and the
     * change-state label stays visible.
     */
    private fun isTablet() = resources.configuration.smallestScreenWidthDp >= 600

    private fun setUpStatesBottomView() {
        // The sheet is kept non-hideable here; only hideStatesBottomSheet allows hiding, and
        // populateStates turns hiding off again.
        statesBottomSheet = BottomSheetBehavior.from(statesBottomSheetLayout)
        statesBottomSheet.skipCollapsed = false
        statesBottomSheet.isHideable = false
        statesBottomSheet.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // Forwards every slide offset, from 0 when collapsed to 1 when expanded, so the
                // header views move with the drag.
                computeBottomSheetItemsTransformations(slideOffset)
            }

            override fun onStateChanged(bottomSheet: View, state: Int) {
            }
        })
        statesBottomSheetLayout.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                statesBottomSheetLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // After layout, the collapsed sheet shows exactly the area above the states grid.
                // The scroll view gets the same bottom padding, so the peeking sheet does not
                // cover its last content.
                statesBottomSheet.peekHeight = statesRecyclerView.top
                mainScrollView.setPadding(
                    mainScrollView.paddingLeft,
                    mainScrollView.paddingTop,
                    mainScrollView.paddingRight,
                    statesRecyclerView.top
                )
            }
        })
        // Shared toggle for the sheet, the back button and the chevron: expanded goes to
        // collapsed, and any other state goes to expanded.
        val listener = View.OnClickListener {
            Log.d("STATES_BOTTOM_SHEET", "Toggle state: current = ${statesBottomSheet.state} -- view: $it")
            if(statesBottomSheet.state == BottomSheetBehavior.STATE_EXPANDED) {
                statesBottomSheet.state = BottomSheetBehavior.STATE_COLLAPSED
            } else {
                statesBottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
            }

        }
        statesBottomSheetLayout.setOnClickListener(listener)
        btnBack.setOnClickListener(listener)
        imgBtnStateBottomSheetChevron.setOnClickListener(listener)

        btnStop.setOnClickListener {
            // State id 0 is the one populateStateBar draws without a timer or stop button.
            updateVehicleStatus(0L)
        }
    }

    private fun updateVehicleStatus(stateId: Long) {
        // The callback receives whether the update succeeded. The sheet closes only on success, so
        // a failed change leaves the grid open for another try.
        mainViewModel.updateStatus(stateId) {
            if (it) {
                collapseStatesBottomSheet()
            }
        }
    }

    private fun collapseStatesBottomSheet() {
        // Returns early so a collapse does not bring back a sheet that hideStatesBottomSheet has
        // hidden.
        if (statesBottomSheet.state == BottomSheetBehavior.STATE_COLLAPSED ||
            statesBottomSheet.state == BottomSheetBehavior.STATE_HIDDEN
        ) {
            return
        }

        statesBottomSheet.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    private fun computeBottomSheetItemsTransformations(slideOffset: Float) {
        // The chevron turns from 0 to 180 degrees as the sheet opens.
        imgBtnStateBottomSheetChevron.rotation = 180 * slideOffset
        stateBarShadow.alpha = slideOffset
        val h = dip(48)
        // Header items start h pixels to the left of their place and slide in: offset 0 gives -h
        // and offset 1 gives 0. With h = 96 px and offset 0.5, the shift is -48 px.
        val translationX = (h * slideOffset) - h
        btnBack.alpha = slideOffset
        btnBack.translationX = translationX
        stateIcon.translationX = translationX
        txtStateName.translationX = translationX
        txtChangeState.translationX = translationX
        // On tablets the timer views keep their position.
        if (!isTablet()) {
            imgTimerIcon.translationX = translationX
            txtTimer.translationX = translationX
        }
    }

    private fun showAssignedVehicleLayout() {
        // Slides the banner back to its laid-out position and shows the spacer, so the content
        // below makes room for it.
        newAssignedVehicleLayout.animate().translationY(0f).start()
        upperBannerSpace.visibility = View.VISIBLE
    }

    private fun hideAssignedVehicleLayout() {
        // Mirrors the offset applied in onCreate: it moves the banner back up and removes its
        // spacer.
        newAssignedVehicleLayout.animate().translationY(-dip(newAssignedVehicleLayout.height).toFloat()).start()
        upperBannerSpace.visibility = View.GONE
    }

    private fun tryToTakePicture() {
        // Keeps only the permissions not yet granted, so an empty array means the camera can be
        // launched now.
        val permissionsNotGranted = permissions.filterNot { hasPermission(it) }.toTypedArray()

        if (permissionsNotGranted.isEmpty()) {
            dispatchTakePictureIntent()
        } else {
            // If the system suggests a rationale for any missing permission, an explanation dialog
            // appears first and its OK button makes the request. Otherwise the request is made
            // directly.
            val showReasonPermissions = permissionsNotGranted.filter { shouldShowRationale(it) }
            if (showReasonPermissions.isNotEmpty()) {
                alert {
                    titleResource = R.string.camera_permission_reason_title
                    messageResource = R.string.camera_permission_reason_message
                    positiveButton(android.R.string.ok) {
                        ActivityCompat.requestPermissions(this@MainActivity, permissionsNotGranted, PERMISSION_REQUEST_CAMERA)
                    }
                }.show()
            } else {
                ActivityCompat.requestPermissions(this, permissionsNotGranted, PERMISSION_REQUEST_CAMERA)
            }
        }
    }

    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Does nothing when no app on the device can handle image capture.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            val photoFile: File? = try {
                // The path is stored as soon as the file exists, so deleteLastPhoto can remove the
                // file even if the capture is abandoned.
                ImageUtils.createImageFile(this).also {
                    mCurrentPhotoPath = it.absolutePath
                }
            } catch (ex: IOException) {
                // When the file cannot be created, the user is told and no camera is launched.
                Toast.makeText(this, R.string.unable_to_create_file, Toast.LENGTH_LONG).show()
                null
            }

            photoFile?.also {
                // The camera app writes into this content URI from the app's FileProvider
                // authority. The URI is kept so the result can be decoded later.
                val photoURI: Uri =
                    FileProvider.getUriForFile(
                        this,
                        "info.obvobex.driverapp.fileprovider",
                        it
                    )
                mCurrentPhotoURI = photoURI
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
            }
        }
    }

    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun shouldShowRationale(permission: String) =
        ActivityCompat.shouldShowRequestPermissionRationale(this, permission)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Dispatches on the request code that started the child activity; results with other codes
        // are ignored.
        when (requestCode) {
            REQUEST_SELECT_POI -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val selectedDestination =
                        data.getParcelableExtra<DestinationPoi>(EXTRA_DESTINATION_POI)
                    // A missing extra is ignored, and the current destination stays as it was.
                    if (selectedDestination != null) {
                        mainViewModel.updateDestinationPoi(selectedDestination)
                    }
                }
            }
            REQUEST_IMAGE_CAPTURE -> {
                if (resultCode == Activity.RESULT_OK) {
                    // If no dialog exists or it is no longer on screen, the dialog is reopened
                    // instead of receiving the photo.
                    currentOdometerDialog.let { dialog ->
                        if (dialog == null || !dialog.isShowing) {
                            showOdometerDialog()
                        } else {
                            // Decodes the captured image from the stored path and URI; when this
                            // yields null, the dialog is left unchanged.
                            currentOdometerPicture = ImageUtils.getBitmapFromUriAndPath(
                                this,
                                mCurrentPhotoPath,
                                mCurrentPhotoURI
                            )

                            currentOdometerPicture?.let { bitmap ->
                                dialog.apply {
                                    imgOdometer.setImageBitmap(bitmap)
                                    // The dialog's own field receives the OCR result, replacing
                                    // what the user typed whenever a number is found.
                                    val edtOdometer = findViewById<EditText>(R.id.edtOdometer)!!
                                    launchOcrOnImage(bitmap, edtOdometer)
                                }
                            }
                        }
                    }
                }
            }
            REQUEST_REFUEL -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val refuel = data.getParcelableExtra<Refuel>(RefuelFormActivity.EXTRA_REFUEL)
                    // Hands the refuel produced by the form to the view model for storage.
                    mainViewModel.storeRefuel(refuel)
                }
            }
        }
    }

    /**
     * Both parameters serve the error path: the observer of showOdometerErrorDialog reopens the
     * dialog with the last value and the error line shown.
     */
    private fun showOdometerDialog(odometerValue: String? = null, showError: Boolean = false) {
        val view =
            inflateAndPopulateOdometerDialogView(mainViewModel.vehicle.value, odometerValue, showError)
        // If an earlier dialog is still showing, dismissing it runs its listener, which deletes
        // the photo tied to it.
        currentOdometerDialog?.dismiss()
        currentOdometerDialog = AlertDialog.Builder(this)
            .setView(view)
            .show()
        // Any dismissal other than a valid submit deletes the photo and forgets the dialog.
        currentOdometerDialog?.setOnDismissListener {
            deleteLastPhoto()
            currentOdometerDialog = null
        }
    }

    private fun inflateAndPopulateOdometerDialogView(
        vehicle: Vehicle?,
        odometerValue: String?,
        showError: Boolean
    ): View {
        val view = View.inflate(this, R.layout.odometer_alert_dialog, null)
        // The units label keeps the layout's default text when the vehicle has no units or an
        // empty string.
        vehicle?.odometerUnits?.let { units ->
            if (units.isNotEmpty()) {
                view.txtOdometerUnits.text = units
            }
        }

        if (showError) {
            view.txtUpdateError.visibility = View.VISIBLE
            view.txtUpdateError.text = getString(R.string.odometer_update_failed_please_try_again)
        } else {
            view.txtUpdateError.visibility = View.GONE
        }

        odometerValue?.let { view.edtOdometer.setText(it) }

        view.photoLayout.setOnClickListener {
            tryToTakePicture()
        }

        view.btnUpdateOdometer.setOnClickListener {
            val odometer = view.edtOdometer.text.toString()
            validateOdometerFieldsAndUpdate(view, odometer)
        }

        // Cancel goes through dismiss, so the dismiss listener cleans up the photo.
        view.btnCancel.setOnClickListener { currentOdometerDialog?.dismiss() }
        return view
    }

    /**
     * Checks every field before deciding, so a missing photo and an empty field are both flagged
     * at once.
     */
    private fun validateOdometerFieldsAndUpdate(view: View, odometerValue: String) {
        var valid = true
        if (mCurrentPhotoURI == null || mCurrentPhotoPath == null) {
            view.txtUpdateError.text = getString(R.string.photo_is_required)
            view.txtUpdateError.visibility = View.VISIBLE
            valid = false
        }

        if (TextUtils.isEmpty(odometerValue)) {
            view.edtOdometer.error = getString(R.string.required_field)
            valid = false
        }
        if (valid) {
            // The photo is kept until the server answers: a failed update shows the dialog
            // again, a successful one deletes it.
            currentOdometerDialog?.setOnDismissListener(null)
            currentOdometerDialog?.dismiss()

            lastOdometerInputValue = odometerValue
            view.edtOdometer.error = null
            view.txtUpdateError.visibility = View.GONE

            // An update is requested only when a decoded bitmap exists. If the Base64 conversion
            // returns null, the user sees a toast and nothing is sent.
            currentOdometerPicture?.let { bitmap ->
                ImageUtils.bitmapToBase64(bitmap)?.let { base64String ->
                    mainViewModel.updateOdometer(odometerValue.toDouble(), base64String)
                } ?: longToast(R.string.error_converting_photo)
            }
        }
    }


    /**
     * Called when the dialog is dismissed and when the view model reports no error to show. It
     * removes the photo file and clears all photo state, so the next update needs a new picture.
     */
    private fun deleteLastPhoto() {
        if (mCurrentPhotoPath != null) {

            try {
                val file = File(mCurrentPhotoPath)
                file.delete()
            } catch (e: SecurityException) {
                e.printStackTrace()
            }
        }
        mCurrentPhotoPath = null
        mCurrentPhotoURI = null
        lastOdometerInputValue = null
        currentOdometerPicture = null
    }

    private fun launchOcrOnImage(bitmap: Bitmap, view: EditText) {
        // Runs the on-device text recognizer from Firebase ML. The result arrives asynchronously,
        // and only a successful recognition fills the field.
        val firebaseVisionImage = FirebaseVisionImage.fromBitmap(bitmap)

        val firebaseVisionRecognizer = FirebaseVision.getInstance().onDeviceTextRecognizer

        firebaseVisionRecognizer.processImage(firebaseVisionImage).addOnSuccessListener {
            // Every capital O becomes the digit 0 before parsing, so a read of "ODO 012345" turns
            // into "0D0 012345".
            val result = it.text.replace("O", "0")
            parseResult(result)?.let { resultNumber ->
                view.setText(resultNumber)
            }
        }
    }

    /**
     * Returns the first run of at least four digits, or null. For example, "0D0 012345 km" yields
     * "012345", while "123 km" yields null because no run is long enough.
     */
    private fun parseResult(rawResult: String?): String? {
        rawResult?.let { inputValue ->
            val pattern = Pattern.compile("(\\d{4,})")
            val matcher = pattern.matcher(inputValue)
            if (matcher.find()) {
                return matcher.group(1)
            }
        }
        return null
    }

    private fun setUpViewModels() {
        // The view model comes from the activity's provider, so it survives configuration changes
        // and the observers below re-attach to its current values.
        mainViewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)
        mainViewModel.registerOneSignalIdIfNeeded()
        // States can be shown only with a vehicle, so this observer and the states observer both
        // call populateStates with the other's latest value; whichever arrives last fills the
        // grid.
        mainViewModel.vehicle.observe(this, Observer<Vehicle?> {
            populateVehicle(it)

            populateStates(mainViewModel.states.value, it)
        })

        // A null value counts as false and hides the banner.
        mainViewModel.showNewVehicleBanner.observe(this, Observer {
            if (it == true) {
                showAssignedVehicleLayout()
            } else {
                hideAssignedVehicleLayout()
            }
        })

        mainViewModel.inspectionFormsCount.observe(this, Observer { formCount ->
            if (formCount != null && formCount > 0) {
                // The click listener is attached only when the layout goes from hidden to shown; a
                // zero or null count hides the layout.
                if (inspectionFormLayout.visibility == android.view.View.GONE) {
                    this.inspectionFormLayout.visibility = android.view.View.VISIBLE
                    inspectionFormLayout.setOnClickListener {
                        goToInspectionForms()
                    }
                }
            } else {
                inspectionFormLayout.visibility = android.view.View.GONE
            }
        })

        mainViewModel.driver.observe(this, Observer {
            populateDriver(it)
        })

        mainViewModel.cargo.observe(this, Observer {
            // Cargo changes go back to the view model, which recomputes the slider values observed
            // below.
            mainViewModel.populateCargo()
        })

        mainViewModel.permissions.observe(this, Observer {
            updateUiForPermissions(it)
        })

        mainViewModel.destinationPoi.observe(this, Observer {
            populateDestination(destinationPoi = it)
        })

        mainViewModel.route.observe(this, Observer {
            populateRoute(route = it)
        })

        mainViewModel.selectedPoiInRoute.observe(this, Observer {
            populateSelectedPoiInRoute(poiId = it)
        })

        // Retry goes through MainActivityClickListener wrapping RetryUpdateClick, and the snackbar
        // callback receives this activity.
        mainViewModel.showUpdateErrorSnackbar.observe(this, Observer {
            if (it == true) {
                val snackbar = Snackbar
                    .make(toolbar, R.string.could_not_update, Snackbar.LENGTH_LONG)
                    .setAction(R.string.retry, MainActivityClickListener(RetryUpdateClick(this)))
                snackbar.show()
                snackbar.addCallback(UpdateErrorSnackbarCallback(this))
            }
        })

        mainViewModel.volumeProgressStr.observe(this, Observer {
            if (it != null) {
                this.txtEstimatedVolume.text = it
            }
        })

        mainViewModel.weightProgressStr.observe(this, Observer {
            if (it != null) {
                this.txtEstimatedWeight.text = it
            }
        })

        mainViewModel.swipeRefreshProgressVisible.observe(this, Observer {
            // A null value stops the refresh spinner.
            this.swipeRefreshLayout.isRefreshing = it ?: false
        })

        mainViewModel.updateProgressVisible.observe(this, Observer {
            this.progressBarUpdate.visibility = if (it == true) View.VISIBLE else View.INVISIBLE
        })

        mainViewModel.volumeProgress.observe(this, Observer {
            if (it != null) {
                // Progress is set from code here, so the seek-bar listener treats it as not from
                // the user.
                this.seekBarVolume.progress = it.toInt()
            }
        })

        mainViewModel.weightProgress.observe(this, Observer {
            if (it != null) {
                this.seekBarWeight.progress = it.toInt()
            }
        })

        mainViewModel.odometerUpdateProgressVisible.observe(this, Observer {
            toggleOdometerProgressVisibility(it)
        })

        // Reopens the dialog with the error only while the photo from the failed attempt still
        // exists. Any other value deletes that photo, which ends the flow started in
        // validateOdometerFieldsAndUpdate.
        mainViewModel.showOdometerErrorDialog.observe(this, Observer { shouldShow ->
            if (shouldShow == true && mCurrentPhotoURI != null && mCurrentPhotoPath != null) {
                showOdometerDialog(lastOdometerInputValue, true)
            } else {
                deleteLastPhoto()
            }
        })

        mainViewModel.states.observe(this, Observer {
            populateStates(it, mainViewModel.vehicle.value)
        })

        mainViewModel.statusProgressVisibility.observe(this, Observer {
            progressState.visibility = if (it == true) View.VISIBLE else View.GONE
        })
        mainViewModel.showStateUpdateErrorSnackbar.observe(this, Observer {
            if (it == true) {
                val snackbar = Snackbar
                    .make(toolbar, R.string.could_not_update, Snackbar.LENGTH_LONG)
                    .setAction(R.string.retry) {
                        // Retry resends the state the view model holds now; when it holds none,
                        // the tap does nothing.
                        mainViewModel.currentState.value?.let { state ->
                            mainViewModel.updateStatus(state.id) {
                                // Do nothing
                            }
                        }
                    }
                snackbar.show()
                snackbar.addCallback(StateUpdateErrorSnackbarCallback(this))
            }
        })
        // With no state, the bar asks the driver to assign one and hides the change label and the
        // colour dot.
        mainViewModel.currentState.observe(this, Observer { state ->
            if (state != null) {
                populateStateBar(state)
            } else {
                txtStateName.text = getString(R.string.assign_a_state)
                txtChangeState.visibility = View.GONE
                imgStateColor.visibility = View.GONE
            }
        })

        // A null start time leaves any running timer as it is.
        mainViewModel.currentStateStartTime.observe(this, Observer { startTime ->
            if (startTime != null) {
                scheduleTimer(startTime)
            }
        })

        mainViewModel.showRefuelSuccessSnackbar.observe(this, Observer { show ->
            if (show == true) {
                showRefuelSuccessSnackbar()
            }
        })

        mainViewModel.showCargoCard.observe(this, Observer { visible ->
            cargoCard.visibility = if (visible == true) View.VISIBLE else View.GONE
        })

        mainViewModel.showJobsCard.observe(this, Observer { visible ->
            jobsCard.visibility = if (visible == true) View.VISIBLE else View.GONE
        })

        mainViewModel.jobsCount.observe(this, Observer {
            populateJobs(it)
        })
    }

    /**
     * Hides the bottom sheet when there are no states or no vehicle. Otherwise it shows the sheet
     * collapsed, keeps it non-hideable and fills the grid.
     */
    private fun populateStates(states: List<State>?, vehicle: Vehicle?) {
        if (states.isNullOrEmpty() || vehicle == null) {
            hideStatesBottomSheet()
            return
        }

        if (statesBottomSheetLayout.visibility == View.INVISIBLE) {
            statesBottomSheetLayout.visibility = View.VISIBLE
        }

        if (statesBottomSheet.state == BottomSheetBehavior.STATE_HIDDEN) {
            statesBottomSheet.state = BottomSheetBehavior.STATE_COLLAPSED
        }
        statesBottomSheet.isHideable = false
        val currentVehicleStatus = vehicle.status
        // The vehicle's status is turned into a state only when none is loaded yet, so later
        // emissions do not reload it from here.
        if (mainViewModel.currentState.value == null) {
            mainViewModel.loadState(currentVehicleStatus, vehicle.statusAge)
        }
        statesAdapter.setData(states)
    }

    private fun populateJobs(jobsCount: JobsCount?) {
        // Null counts are treated as zero jobs.
        val totalJobsToday = jobsCount?.total ?: 0
        val jobsCompletedToday = jobsCount?.completed ?: 0
        // The listener is rebound on each update and opens the jobs screen on the today tab.
        jobsCard.setOnClickListener {
            startActivity<JobsActivity>(JobsActivity.START_TAB to JobsActivity.TAB_JOBS_TODAY)
        }
        // With no jobs for today, a plain message replaces the styled sentence.
        if (totalJobsToday == 0) {
            txtCompletedJobsDescription.text = getString(R.string.no_jobs_for_today)
        } else {
            val ofStr = getString(R.string.of)
            val completedPlural = getString(R.string.completed_plural_lowercase)
            val today = getString(R.string.today_lowercase)

            val completedColor = ContextCompat.getColor(this, R.color.job_completed)

            // Builds "completed of total completed-plural today" from string resources. The
            // completed number is bold and coloured, and the total and the word for today are
            // bold; with 3 of 5 jobs done, the numbers read "3" and "5".
            val finalString = SpannableStringBuilder()
            val completedColorSpan = ForegroundColorSpan(completedColor)
            val initIdxCompleted = finalString.length

            val completedBoldSpan = StyleSpan(Typeface.BOLD)
            var initIdx = finalString.length
            finalString.append(jobsCompletedToday.toString())
            finalString.setSpan(
                completedBoldSpan,
                initIdx,
                finalString.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )

            finalString.setSpan(
                completedColorSpan,
                initIdxCompleted,
                finalString.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )

            finalString.append(" $ofStr ")

            val totalBoldSpan = StyleSpan(Typeface.BOLD)
            initIdx = finalString.length
            finalString.append(totalJobsToday.toString())
            finalString.setSpan(totalBoldSpan, initIdx, finalString.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)


            finalString.append(" $completedPlural ")

            val todayBoldStyle = StyleSpan(Typeface.BOLD)
            initIdx = finalString.length
            finalString.append(today)
            finalString.setSpan(todayBoldStyle, initIdx, finalString.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)



            txtCompletedJobsDescription.text = finalString
        }
        // Progress counts completed jobs against the total, so 3 of 5 fills three fifths of the
        // bar.
        jobsProgress.progress = jobsCompletedToday
        jobsProgress.max = totalJobsToday

    }

    private fun showRefuelSuccessSnackbar() {
        val snackbar =
            Snackbar.make(toolbar, R.string.refuel_stored_successfully, Snackbar.LENGTH_LONG)
        snackbar.show()
        // The callback's onShown tells the view model that the confirmation has been displayed.
        snackbar.setAction(R.string.ok) {

        }.addCallback(object : Snackbar.Callback() {
            override fun onShown(sb: Snackbar?) {
                mainViewModel.refuelSuccessDialogShown()
            }
        }).show()
    }

    private fun populateStateBar(state: State) {
        txtStateName.text = state.name
        // toColorInt parses with Color.parseColor, so state.color must be in a format that method
        // accepts, such as #RRGGBB.
        val color = state.color.toColorInt()
        imgStateColor.backgroundTintList = ColorStateList.valueOf(color)

        // A positive id is an active state, with a running timer and a stop button that scales in.
        // An id of 0 or below shows the change label and scales the stop button out.
        if (state.id > 0) {
            if (!isTablet()) {
                txtChangeState.visibility = View.INVISIBLE
            }
            imgTimerIcon.visibility = View.VISIBLE
            txtTimer.visibility = View.VISIBLE
            btnStop.animate()
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setInterpolator(DecelerateInterpolator())
                .setListener(object : AnimatorListenerAdapter() {
                    // The button becomes visible before the grow animation starts, so the scale-up
                    // can be seen.
                    override fun onAnimationStart(animation: Animator) {
                        btnStop.visibility = View.VISIBLE
                    }
                })
                .start()

        } else {
            txtChangeState.visibility = View.VISIBLE
            imgTimerIcon.visibility = View.GONE
            txtTimer.visibility = View.GONE
            btnStop.animate()
                .scaleX(0f)
                .scaleY(0f)
                .alpha(0f)
                .setInterpolator(AccelerateInterpolator())
                .setListener(object : AnimatorListenerAdapter() {
                    // The button is set to gone only after the shrink finishes, so it does not
                    // vanish abruptly.
                    override fun onAnimationEnd(animation: Animator) {
                        btnStop.visibility = View.GONE
                    }
                })
                .start()

        }
    }

    private fun scheduleTimer(startTime: Long) {
        // The previous task is cancelled first, so only one timer writes to the label.
        timer.cancel()
        timer = Timer()
        // Updates the elapsed time of the current state once per second
        val timerTask = object : TimerTask() {
            override fun run() {
                // Whole seconds elapsed since the state began; DateUtils.formatElapsedTime shows
                // 3725 seconds as 1:02:05.
                val elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000
                // TimerTask runs on a background thread, so the label is written on the UI thread.
                runOnUiThread {
                    txtTimer.text = DateUtils.formatElapsedTime(elapsedSeconds)
                }
            }
        }

        // The first tick runs at once, then one follows every 1000 ms.
        timer.scheduleAtFixedRate(timerTask, 0L, 1000L)

    }

    private fun hideStatesBottomSheet() {
        // Hiding requires isHideable to be true; populateStates sets it back to false when states
        // return.
        statesBottomSheet.isHideable = true
        statesBottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
    }

    private fun goToInspectionForms() {
        // The vehicle and driver are passed as they are, and either may be null.
        startActivity<FormsListActivity>(
            FormsListActivity.EXTRA_VEHICLE to mainViewModel.vehicle.value,
            FormsListActivity.EXTRA_DRIVER to mainViewModel.driver.value
        )
    }

    private fun populateSelectedPoiInRoute(poiId: Long?) {
        // Applies only to a route without a next sequence number, where the driver picks the POI;
        // populatePoiListRoute handles routes that have one.
        mainViewModel.route.value?.let { route ->
            if (route.nextSeq == null) {
                if (poiId != null && poiId > 0) {
                    // The name and directions button appear only after the POI is found in the
                    // local database; an unknown id falls back to the prompt.
                    retrievePoiFromDb(poiId) { selectedPoi ->
                        if (selectedPoi != null) {
                            txtPoiInRouteDestination.text = selectedPoi.name
                            fabDirectionsForRoute.setOnClickListener {
                                showDirectionsSelector(poi = selectedPoi)
                            }
                            fabDirectionsForRoute.show()
                        } else {
                            txtPoiInRouteDestination.text = getString(R.string.choose_a_poi)
                            fabDirectionsForRoute.hide()
                        }
                    }


                } else {
                    txtPoiInRouteDestination.text = getString(R.string.choose_a_poi)
                    // With no selection, the field becomes clickable with a spinner look and a
                    // chevron, undoing what populateRoute set.
                    txtPoiInRouteDestination.isClickable = true
                    txtPoiInRouteDestination.setBackgroundResource(R.drawable.spinner_background)
                    txtPoiInRouteDestination.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_chevron_right_black_24dp,
                        0
                    )
                    fabDirectionsForRoute.hide()
                }
            }
        }
    }

    /**
     * A route replaces the free destination chooser. The route card is shown, and its destination
     * field is reset to plain, non-clickable and without a chevron before populatePoiListRoute or
     * populateSelectedPoiInRoute fills it.
     */
    private fun populateRoute(route: Route?) {
        if (route != null) {
            routeLayout.visibility = View.VISIBLE
            chooseDestinationLayout.visibility = View.GONE
            txtRouteName.text = "${getString(R.string.route_colon)} ${route.name}"
            val nextSeq = route.nextSeq
            val routePois = route.pois
            txtPoiInRouteDestination.isClickable = false
            txtPoiInRouteDestination.setBackgroundResource(R.drawable.spinner_background_normal)
            txtPoiInRouteDestination.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

            // A next sequence number means an ordered POI list. Without one, the route is a POI
            // bag and the selected-POI observer supplies the destination.
            if (nextSeq != null) {
                populatePoiListRoute(
                    nextSeq = nextSeq,
                    routePois = routePois
                )
            } else {
                txtRouteType.text = getString(R.string.poi_bag)
                txtRouteDestinationTitle.text = getString(R.string.selected_destination)
            }

            btnSeeRoute.setOnClickListener {
                startActivity<RouteActivity>()
            }
        } else {
            routeLayout.visibility = View.GONE
            chooseDestinationLayout.visibility = View.VISIBLE
        }
    }

    private fun populatePoiListRoute(nextSeq: Int, routePois: List<RoutePoi>?) {
        txtRouteType.text = getString(R.string.poi_list)
        txtRouteDestinationTitle.text = getString(R.string.next_destination)
        // Picks the first route POI whose seq equals nextSeq. If there is none, the field shows
        // the not-available text and the directions button is hidden.
        val nextPoi = routePois?.firstOrNull { it.seq == nextSeq }
        if (nextPoi != null) {
            txtPoiInRouteDestination.text = nextPoi.name

            // The name shows at once from the route data, while the directions button waits for
            // the full POI with coordinates from the database.
            retrievePoiFromDb(nextPoi.id) { poi ->
                if (poi != null) {
                    fabDirectionsForRoute.setOnClickListener {
                        showDirectionsSelector(poi = poi)
                    }
                    fabDirectionsForRoute.show()
                } else {
                    fabDirectionsForRoute.hide()
                }
            }
        } else {
            txtPoiInRouteDestination.text = getString(R.string.na)
            fabDirectionsForRoute.hide()
        }
    }

    private fun updateUiForPermissions(permissions: Permissions?) {
        // Hidden first, so null permissions, or permissions without modifyOdometer, keep the
        // odometer edit control hidden.
        toggleOdometerVisibility(false)
        if (permissions != null) {
            if (permissions.modifyOdometer) {
                toggleOdometerVisibility(true)
            }
        }
    }

    private fun toggleOdometerVisibility(visible: Boolean) {
        editOdometerLayout.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun toggleOdometerProgressVisibility(showProgress: Boolean?) {
        // A null value counts as not updating, which keeps the edit button enabled and the spinner
        // gone.
        btnEditOdometer.isEnabled = showProgress != true
        btnEditOdometer.visibility = if (showProgress == true) View.INVISIBLE else View.VISIBLE
        odometerProgress.visibility = if (showProgress == true) View.VISIBLE else View.GONE
    }

    private fun populateDestination(destinationPoi: DestinationPoi?) {
        if (destinationPoi == null) {
            txtDestinationSelector.text = getString(R.string.choose_a_poi)
            fabDirections.hide()
        } else {
            txtDestinationSelector.text = destinationPoi.name

            // The directions button appears only when the POI exists in the local database.
            retrievePoiFromDb(destinationPoi.id) { poi ->
                if (poi != null) {
                    fabDirections.show()
                    fabDirections.setOnClickListener {
                        showDirectionsSelector(poi = poi)
                    }
                } else {
                    fabDirections.hide()
                }
            }
        }
    }

    private fun showDirectionsSelector(poi: Poi) {
        val intent = Intent(android.content.Intent.ACTION_VIEW)
        // Builds a geo URI centred on the POI, with a query that labels the point: latitude 10.5,
        // longitude -3.2 and the name Depot give geo:10.5,-3.2?q=10.5,-3.2(Depot).
        intent.data =
            Uri.parse("geo:${poi.latitude},${poi.longitude}?q=${poi.latitude},${poi.longitude}(${poi.name})")
        val title = getString(R.string.navigate_to_destination)
        // A chooser is always shown, so the driver picks the navigation app each time.
        val chooser = Intent.createChooser(intent, title)
        startActivity(chooser)
    }

    private fun retrievePoiFromDb(poiId: Long, block: (Poi?) -> Unit) {
        poiScope.launch {
            // The database read runs on the IO dispatcher and the result returns to the main
            // thread, where block receives null when no POI has that server id.
            val poi = withContext(Dispatchers.IO) {
                AppDb.getInstance(this@MainActivity).poiDao().getPoiByServerId(poiId)?.toLibPoi()
            }
            block(poi)
        }
    }

    private fun populateDriver(driver: Driver?) {
        // Falls back to a generic label when there is no driver or the driver has no name.
        toolbar.title = driver?.name ?: getString(R.string.driver)
    }

    override fun onResume() {
        super.onResume()
        // Each return to the screen refreshes the data and schedules the forms, states and users
        // download workers again.
        mainViewModel.refreshData()
        DownloadFormsWorker.scheduleFormsDownload()
        StatesDownloadWorker.scheduleDownload(this)
        UsersDownloadWorker.scheduleDownload(this)
    }


    /**
     * With a vehicle, the vehicle and destination cards show its details; without one, only the
     * no-vehicle message is shown.
     */
    private fun populateVehicle(vehicle: Vehicle?) {
        if (vehicle != null) {
            txtNoVehicleAssigned.visibility = View.GONE
            vehicleCard.visibility = View.VISIBLE
            destinationCard.visibility = View.VISIBLE
            txtDescription.text = vehicle.description
            txtLicencePlate.text = vehicle.licensePlate
            // The details line joins make, model, year and colour with bullet separators.
            txtDetails.text = "${vehicle.make} ${vehicle.model} \u2022 ${vehicle.year} \u2022 ${vehicle.color}"

            val volumeCapacity = vehicle.volumeCapacity
            val weightCapacity = vehicle.weightCapacity
            // The volume and weight sliders appear only for a capacity above zero; a null or zero
            // capacity hides them.
            setVolumeVisibility((volumeCapacity != null && volumeCapacity > 0.0), vehicle.volumeUnits)
            setWeightVisibility((weightCapacity != null && weightCapacity > 0.0))

            mainViewModel.populateCargo()

            if (!vehicle.photoUrl.isNullOrEmpty()) {
                Picasso.get().load(vehicle.photoUrl).into(imgPhoto)
            } else {
                imgPhoto.setImageResource(R.drawable.ic_car_black)
            }

            val odometer = vehicle.odometer
            if (odometer != null) {
                txtOdometerLabel.visibility = View.VISIBLE
                txtOdometer.visibility = View.VISIBLE

                // Groups digits and keeps up to two decimals: 123456.789 becomes 123,456.79 in an
                // English locale, followed by the odometer units.
                val df = DecimalFormat("###,###,###.##")
                txtOdometer.text = df.format(odometer.toDouble()) + " " + vehicle.odometerUnits
            } else {
                txtOdometerLabel.visibility = View.GONE
                txtOdometer.visibility = View.GONE
            }

            // Rebound for each vehicle emission, so the refuel form always receives the vehicle on
            // screen.
            refuelLayout.setOnClickListener {
                val refuelVehicle = vehicle.toRefuelVehicle()
                startActivityForResult<RefuelFormActivity>(
                    REQUEST_REFUEL,
                    RefuelFormActivity.EXTRA_VEHICLE to refuelVehicle
                )
            }

            // Called for every non-null vehicle, unlike populateStates, which loads a state only
            // when none is set.
            mainViewModel.loadState(vehicle.status, vehicle.statusAge)
        } else {
            txtNoVehicleAssigned.visibility = View.VISIBLE
            vehicleCard.visibility = View.GONE
            destinationCard.visibility = View.GONE
        }
    }

    private fun setWeightVisibility(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        weightLayout.visibility = visibility
        seekBarWeight.visibility = visibility
    }

    private fun setVolumeVisibility(visible: Boolean, volumeUnits: String?) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        volumeLayout.visibility = visibility
        seekBarVolume.visibility = visibility
        // Null units leave the label's current text.
        volumeUnits?.let {
            txtVolumeUnitsLabel.text = it
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    /**
     * Each handled item returns true; any other id goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_privacy_policy -> {
                val url = getString(R.string.privacy_policy_url)
                startActivity(Intent(Intent.ACTION_VIEW).setData(url.toUri()))
                true
            }
            R.id.action_history -> {
                startActivity<EventsListActivity>()
                true
            }
            R.id.action_log_out -> {
                alert {
                    titleResource = R.string.action_log_out
                    messageResource = R.string.sure_to_logout
                    // Logout runs only after the user confirms.
                    positiveButton(android.R.string.yes) {
                        logout()
                    }
                    negativeButton(android.R.string.no) { }
                }.show()
                true
            }
            else -> {
                // Handle other action bar items...
                super.onOptionsItemSelected(item)
            }
        }
    }

    fun logout() {
        // runLogout runs off the main thread. Afterwards the login screen is started as single top
        // and this activity finishes.
        MainScope().launch {
            withContext(Dispatchers.IO) {
                this@MainActivity.runLogout()
            }
            val intent = intentFor<LoginActivity>()
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(intent)

            finish()
        }
    }

    override fun onStateClicked(state: State) {
        // A vehicle with no status counts as 0, so tapping the state already assigned sends no
        // update.
        val currentVehicleState = mainViewModel.vehicle.value?.status ?: 0L
        if (state.id != currentVehicleState) {
            updateVehicleStatus(state.id)
        }
    }

    override fun onDestroy() {
        // Stops pending POI lookups and the state timer before the activity goes away.
        poiJob.cancel()
        timer.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * These request codes route results in onActivityResult. EXTRA_DESTINATION_POI is the key
         * under which the REQUEST_SELECT_POI result carries the chosen POI.
         */
        private const val PERMISSION_REQUEST_CAMERA = 1
        private const val REQUEST_IMAGE_CAPTURE = 2
        private const val REQUEST_REFUEL = 3

        private const val REQUEST_SELECT_POI = 1
        const val EXTRA_DESTINATION_POI = "extra_destination_poi"

        /**
         * Bundle key that keeps the bottom sheet state across activity recreation.
         */
        private const val STATES_BOTTOM_SHEET_STATE = "states_bottom_sheet_state"

    }
}
