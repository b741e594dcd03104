/*
 * Shows a searchable list of inspection forms for the vehicle and driver passed in the launching
 * intent, and opens a form only once a device location is known. onResume either asks for
 * fine-location permission or seeds mLocation from the last known fix and starts updates;
 * onLocationChanged then keeps the best accurate fix, and onPause stops the updates. A form click
 * asks the view model for POIs containing the fix: with zero or one the form opens at once, with
 * more a POI picker opens and its selection launches viewModel.currentForm. The filled form
 * returned from FormActivity is stored through the view model, queued for upload when stored, and
 * the screen then finishes.
 */
package info.obvobex.driverapp.forms

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import info.obvobex.driverapp.R
import info.obvobex.driverapp.logout.registerLogoutReceiver
import info.obvobex.driverapp.models.Driver
import info.obvobex.driverapp.models.Vehicle
import info.obvobex.driverapp.services.DownloadFormsWorker
import info.obvobex.driverapp.services.FormsUploadWorker
import info.obvobex.formslib.data.Form
import info.obvobex.formslib.models.FormDef
import info.obvobex.formslib.ui.toVehicleType
import info.obvobex.formslib.wizard.FormActivity
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup
import info.obvobex.lib.pois.ui.SelectPoiFragment
import info.obvobex.locationrepository.PlainLocation
import kotlinx.android.synthetic.main.activity_forms_list.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivityForResult

class FormsListActivity : AppCompatActivity(), FormsListAdapter.FormClickListener, LocationListener,
    SelectPoiFragment.PoiSelectedListener {

    companion object {
        /**
         * Shares the value 1 with REQUEST_FILL_FORM without clashing, because permission results
         * arrive in onRequestPermissionsResult and form results in onActivityResult.
         */
        private const val REQUEST_PERMISSION_LOCATION = 1
        const val EXTRA_VEHICLE = "extra_vehicle"
        const val EXTRA_DRIVER = "extra_driver"
        private const val REQUEST_FILL_FORM = 1
        /**
         * In milliseconds, the unit of Location.time, so isBetterThan compares it directly with
         * the difference of two fix times.
         */
        private const val ONE_MINUTE: Long = 60000
    }

    /**
     * The activity is passed as the adapter's FormClickListener, so row taps arrive in
     * onFormClick.
     */
    private val formsAdapter = FormsListAdapter(this)
    /**
     * Lazy because getSystemService needs the context, which is only attached after the field
     * initializers have run.
     */
    private val mLocationManager: LocationManager by lazy {
        getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    /**
     * Kept so that onLocationChanged or a later click can dismiss the "looking for location" bar
     * it replaces.
     */
    private var locationSnackbar: Snackbar? = null
    /** Asked once per screen: a denial, whose prompt pauses and resumes the screen, is not asked again */
    private var locationPermissionRequested = false
    /**
     * Latest accepted fix; while it is null, onFormClick opens no form and only shows a hint or a
     * settings prompt.
     */
    private var mLocation: Location? = null

    private val viewModel by lazy {
        ViewModelProviders.of(this).get(FormsListViewModel::class.java)
    }

    private var vehicle: Vehicle? = null
    private var driver: Driver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forms_list)

        registerLogoutReceiver()

        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.vehicle_inspection)

        statesRecyclerView.layoutManager = LinearLayoutManager(this)
        statesRecyclerView.adapter = formsAdapter

        // Without extras, or with values of another type, vehicle and driver stay null, and the
        // stored form then carries null vehicle and driver ids.
        intent.extras?.let {
            vehicle = it[EXTRA_VEHICLE] as? Vehicle
            driver = it[EXTRA_DRIVER] as? Driver
        }

        setUpViewModels()

    }

    private fun setUpViewModels() {
        // The observer is tied to this activity's lifecycle, so populateForms only runs while the
        // screen is started.
        viewModel.inspectionForms.observe(this, Observer {
            populateForms(it)
        })
    }

    private fun populateForms(forms: List<Form>?) {
        // A null or empty list shows the empty placeholder and leaves the adapter's previous data in
        // place.
        if (!forms.isNullOrEmpty()) {
            txtInspectionFormsEmpty.visibility = View.GONE
            formsAdapter.setData(forms)
        } else {
            txtInspectionFormsEmpty.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        if (hasLocationPermission()) {
            // The last known fix lets a click go ahead before any live update arrives; the updates
            // below may later replace it.
            mLocation = determineLocation()
            requestLocationUpdates()
            if (mLocation == null) {
                // Indefinite, so it stays until an accepted fix in onLocationChanged dismisses it
                // or the user taps OK.
                locationSnackbar = Snackbar.make(
                    statesRecyclerView,
                    R.string.looking_for_your_location,
                    Snackbar.LENGTH_INDEFINITE
                ).setAction(R.string.ok) {}.apply { show() }
            }
        } else if (!locationPermissionRequested) {
            locationPermissionRequested = true
            requestLocationPermission()
        }

        // Runs on every resume, including the one after returning from a form or the permission
        // prompt.
        DownloadFormsWorker.scheduleFormsDownload()
    }

    override fun onPause() {
        // Stops all three providers while the screen is not visible; onResume registers them
        // again.
        removeLocationUpdates()
        super.onPause()
    }

    private fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestLocationPermission() {
        // True when the user has denied the permission before; the explanation dialog requests it
        // on dismiss, so both OK and back lead to the system prompt.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {

            AlertDialog.Builder(this)
                .setTitle(R.string.location_required_title)
                .setMessage(R.string.location_required_message)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener {
                    // Request the permission
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        REQUEST_PERMISSION_LOCATION
                    )
                }
                .show()
        } else {
            // Request the permission
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                REQUEST_PERMISSION_LOCATION
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // grantResults is empty when the prompt was interrupted, which is treated like a denial:
        // nothing starts and mLocation stays as it was.
        if (requestCode == REQUEST_PERMISSION_LOCATION) {
            // Request for location permission.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted.
                mLocation = determineLocation()
                requestLocationUpdates()
            }
        }
    }

    private fun determineLocation(): Location? {
        // Either call may return null; a GPS fix is chosen over a network fix regardless of which
        // is newer.
        val gpsLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        val networkLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

        return when {
            gpsLocation != null -> gpsLocation
            networkLocation != null -> networkLocation
            else -> null
        }
    }

    private fun requestLocationUpdates() {
        // If the permission is missing, it is requested instead, and a grant resumes this path
        // through onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                REQUEST_PERMISSION_LOCATION
            )
            return
        }

        // All three providers report to onLocationChanged at most every 15 s (15 * 1000 ms) and
        // after at least 20 m of movement; choosing among their fixes is left to
        // onLocationChanged.
        mLocationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            15 * 1000,
            20f, this
        )
        mLocationManager.requestLocationUpdates(
            LocationManager.NETWORK_PROVIDER,
            15 * 1000,
            20f, this
        )
        mLocationManager.requestLocationUpdates(
            LocationManager.PASSIVE_PROVIDER,
            15 * 1000,
            20f, this
        )
    }

    private fun removeLocationUpdates() {
        // removeUpdates is only called while fine or coarse permission is held; otherwise no
        // updates were registered by requestLocationUpdates anyway.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            mLocationManager.removeUpdates(this)
        }
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_forms_list, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        (menu?.findItem(R.id.app_bar_search)?.actionView as? SearchView)?.setOnQueryTextListener(
            object :
                SearchView.OnQueryTextListener {
                // Returning false leaves submit handling to the SearchView; filtering already
                // happens as the text changes.
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return false
                }

                // The text is trimmed, so " abc " filters like "abc"; a null text leaves the
                // current filter as it is.
                override fun onQueryTextChange(newText: String?): Boolean {
                    newText?.let {
                        formsAdapter.filter(it.trim())
                    }
                    return true
                }

            })

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onFormClick(form: Form) {
        mLocation?.let { location ->
            viewModel.loadPoisContainingLocation(form, location) { pois ->
                if (pois.isEmpty() || pois.size == 1) {
                    // no pois found/only one poi found - execute form
                    execForm(form, location)
                } else {
                    // the location is located inside multiple pois - select one
                    showSelectPoiDialog()
                }
            }

        } ?: run {
            // With the permission granted but no fix yet, any earlier bar is dismissed before the
            // "still looking" bar is shown, so two bars never stack.
            if (hasLocationPermission()) {
                locationSnackbar?.dismiss()
                locationSnackbar = Snackbar.make(
                    statesRecyclerView,
                    R.string.still_looking_for_your_location,
                    Snackbar.LENGTH_INDEFINITE
                ).setAction(R.string.ok) {}.apply { show() }
            } else {
                // Without the permission, the dialog sends the user to the system location
                // settings screen.
                alert {
                    titleResource = R.string.location_required_title
                    messageResource = R.string.location_required_message
                    positiveButton(R.string.got_to_settings) {
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    }
                }.show()
            }

        }
    }

    private fun execForm(form: Form, location: Location) {
        // If generateForm returns null for the stored JSON, nothing is launched and the click has
        // no visible effect.
        FormDef.generateForm(form.json)?.let {
            startActivityForResult<FormActivity>(
                REQUEST_FILL_FORM, FormActivity.EXTRA_FORM to
                        it, FormActivity.EXTRA_LOCATION to location,
                FormActivity.EXTRA_VEHICLE_TYPE to vehicle?.type?.toVehicleType()
            )
        }
    }

    override fun onLocationChanged(location: Location) {
        // Fixes without an accuracy, or with an accuracy of 50 m or more, are dropped before any
        // comparison.
        if (location.hasAccuracy() && location.accuracy < 50) {
            if (isBetterThan(location, mLocation)) {
                mLocation = location
                locationSnackbar?.let {
                    it.dismiss()
                    locationSnackbar = null
                    Toast.makeText(this, R.string.location_found, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Example: stored fix 10 m at time 0; a 30 m fix at 30000 ms is less accurate and not much
     * newer, so false; the same fix at 90000 ms is more than a minute newer, so true; a fix of
     * equal accuracy is never less accurate, so true. With no stored fix the result is always
     * true.
     */
    private fun isBetterThan(location: Location, current: Location?): Boolean {
        current?.let {
            // True when the new fix is more than one minute newer than the stored one.
            val isMuchNewer = location.time - it.time > ONE_MINUTE
            val isLessAccurate = location.accuracy - it.accuracy > 0

            // Equivalent to "not less accurate, or much newer".
            return@isBetterThan !(isLessAccurate && !isMuchNewer)
        }

        return true
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        //do nothing
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and results without the form extra are ignored, and the screen stays
        // open.
        if (requestCode == REQUEST_FILL_FORM && resultCode == Activity.RESULT_OK) {
            data?.let {
                if (it.hasExtra(FormActivity.EXTRA_FORM)) {
                    val formId = it.getLongExtra(FormActivity.RESULT_ID, -1L)
                    val responses = it.getStringExtra(FormActivity.EXTRA_RESPONSES)
                    val formName = it.getStringExtra(FormActivity.RESULT_NAME)
                    val timestamp = it.getLongExtra(FormActivity.RESULT_TIMESTAMP, -1L)

                    // The -1 defaults and null strings mark extras FormActivity did not return;
                    // any one of them skips storing.
                    if (formId != -1L && formName != null && responses != null && timestamp != -1L)
                        viewModel.storeForm(
                            formId,
                            formName,
                            responses,
                            timestamp,
                            vehicle?.id,
                            vehicle?.description,
                            driver?.id
                        ) { storedId ->
                            // -1 means nothing was stored, so there is nothing to upload.
                            if (storedId != -1L) FormsUploadWorker.scheduleFormUpload(storedId)
                            // Called inside the store callback, so the screen closes only after
                            // storing reports back, whether or not an id was stored.
                            finish()
                        }
                    else {
                        // On incomplete results the screen stays open, so the user can pick a form
                        // again.
                        Toast.makeText(this, R.string.error_in_form_lib, Toast.LENGTH_LONG).show()
                        Log.e(
                            "FORM_ERROR",
                            "FormActivity returning: (formId != -1L && formName != null && responses != null && " +
                                    "timestamp != -1L) == false"
                        )
                    }

                }
            }
        }
    }

    private fun showSelectPoiDialog() {
        // The picker reports back through the PoiSelectedListener methods this activity
        // implements.
        SelectPoiFragment.show(supportFragmentManager)
    }


    override fun onPoiSelected(dialog: Dialog?, poi: Poi, poiGroup: PoiGroup?, location: Location?) {
        // The POI id is recorded in the view model before the form is launched, even when no form
        // or location follows.
        viewModel.currentPoiId = poi.serverId

        // Nothing is launched when the view model has no current form or the picker passes a null
        // location.
        viewModel.currentForm?.let { form ->
            location?.let {
                execForm(form, location)
                // The picker is dismissed 500 ms after the form is launched, not at once.
                Handler().postDelayed({
                    dialog?.dismiss()
                }, 500L)
            }
        }
    }

    /**
     * Picking an arbitrary location instead of a POI has no effect on this screen.
     */
    override fun onAnyLocationSelected(dialog: Dialog?, location: PlainLocation, address: String?) {
    }

    /**
     * The picker's create-POI button has no effect on this screen.
     */
    override fun onCreatePoiFABClicked(dialog: Dialog?) {
    }

    override fun onDismissSelectPoiDialog() {
        // nothing to do
    }
}
