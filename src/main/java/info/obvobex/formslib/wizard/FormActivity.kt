package info.obvobex.formslib.wizard

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import info.obvobex.formslib.R
import info.obvobex.formslib.models.FormDef
import info.obvobex.formslib.models.FormResponseJson
import info.obvobex.formslib.repository.FormsModule
import info.obvobex.formslib.signatureView.SignatureCallbacks
import info.obvobex.formslib.ui.VehicleType
import info.obvobex.formslib.viewPager.SwipeLockViewPager
import info.obvobex.formslib.wizard.model.AbstractWizardModel
import info.obvobex.formslib.wizard.model.ModelCallbacks
import info.obvobex.formslib.wizard.model.Page
import info.obvobex.formslib.wizard.model.RequestPermissionListener
import info.obvobex.formslib.wizard.model.SimpleLocationListener
import info.obvobex.formslib.wizard.ui.BaseFragment
import info.obvobex.formslib.wizard.ui.GeoFragment
import info.obvobex.formslib.wizard.ui.PageFragmentCallbacks
import info.obvobex.formslib.wizard.ui.RequestPermissionHandler
import info.obvobex.formslib.wizard.ui.ReviewFragment
import info.obvobex.locationrepository.LocationCallback
import info.obvobex.locationrepository.LocationModule
import info.obvobex.locationrepository.PlainLocation
import info.obvobex.locationrepository.toLocation

import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * Fills a form: one page per question of the current page sequence, then a review of the answers.
 * Previous and Next move between pages; Next stays off on a required page without an answer, and
 * no page after it can be reached. Finish returns RESULT_OK with the answers as [EXTRA_RESPONSES].
 * Each answer is saved as a draft through the application's [FormsModule], when it has one.
 */
class FormActivity : AppCompatActivity(), PageFragmentCallbacks, RequestPermissionHandler,
    GeoFragment.LocationUpdatesHandler, SignatureCallbacks, ReviewFragment.Callbacks, ModelCallbacks {

    private lateinit var form: FormDef
    private var location: Location? = null
    private var jobId: Long? = null
    private lateinit var model: FormPagesGenerator
    private var currentPageSequence: List<Page> = listOf()
    // The first required page without an answer; the sequence's size when there is none
    private var cutOffPage = 0

    private lateinit var pager: SwipeLockViewPager
    private lateinit var pagerAdapter: FormPagerAdapter
    private lateinit var prevButton: Button
    private lateinit var nextButton: Button

    private var permissionListener: RequestPermissionListener? = null
    private var locationListener: SimpleLocationListener? = null
    private var repositoryCallback: LocationCallback? = null
    private var managerListener: LocationListener? = null

    // The page being timed and since when (elapsed real time, ms)
    private var timedPage: Page? = null
    private var timedSince = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form)

        form = intent.getParcelableExtra(EXTRA_FORM)!!
        location = intent.getParcelableExtra(EXTRA_LOCATION)
        jobId = if (intent.hasExtra(EXTRA_JOB_ID)) intent.getLongExtra(EXTRA_JOB_ID, 0) else null
        title = form.title

        model = FormPagesGenerator(
            this, form, intent.getStringExtra(EXTRA_DRAFT),
            intent.getSerializableExtra(EXTRA_VEHICLE_TYPE) as VehicleType?,
            intent.getParcelableExtra(EXTRA_PHONE)
        )
        savedInstanceState?.getBundle(STATE_MODEL)?.let { model.load(it) }
        model.registerListener(this)
        currentPageSequence = model.currentPageSequence
        recalculateCutOffPage()

        pager = findViewById(R.id.pager)
        prevButton = findViewById(R.id.prev_button)
        prevButton.setOnClickListener { pager.currentItem = pager.currentItem - 1 }
        nextButton = findViewById(R.id.next_button)
        nextButton.setOnClickListener {
            if (pager.currentItem == currentPageSequence.size) {
                finishForm()
            } else {
                pager.currentItem = pager.currentItem + 1
            }
        }
        pagerAdapter = FormPagerAdapter()
        pager.adapter = pagerAdapter
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                stopTiming()
                startTiming()
                updateBottomBar()
            }
        })
        if (savedInstanceState == null) {
            pager.currentItem = intent.getIntExtra(EXTRA_CURRENT_PAGE, 0)
        }

        updateBottomBar()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBundle(STATE_MODEL, model.save())
    }

    override fun onResume() {
        super.onResume()
        startTiming()
    }

    override fun onPause() {
        stopTiming()
        super.onPause()
    }

    override fun onDestroy() {
        stopLocationUpdates()
        model.unregisterListener(this)
        super.onDestroy()
    }

    private fun startTiming() {
        timedPage = currentPageSequence.getOrNull(pager.currentItem)
        timedSince = SystemClock.elapsedRealtime()
    }

    private fun stopTiming() {
        timedPage?.addTime(SystemClock.elapsedRealtime() - timedSince)
        timedPage = null
    }

    private fun updateBottomBar() {
        val position = pager.currentItem
        val onReview = position == currentPageSequence.size
        prevButton.visibility = if (position > 0) View.VISIBLE else View.INVISIBLE
        nextButton.setText(if (onReview) R.string.form_finish else R.string.form_next)
        // The review is reached only when every required page has an answer
        nextButton.isEnabled = onReview || position < cutOffPage
    }

    /**
     * True when the first unanswered required page moved, which changes the pages that can be
     * reached.
     */
    private fun recalculateCutOffPage(): Boolean {
        var cutOffPage = currentPageSequence.indexOfFirst { it.isRequired && !it.isCompleted() }
        if (cutOffPage < 0) {
            cutOffPage = currentPageSequence.size
        }
        if (cutOffPage == this.cutOffPage) {
            return false
        }
        this.cutOffPage = cutOffPage
        return true
    }

    private fun finishForm() {
        stopTiming()
        val timestamp = System.currentTimeMillis()
        val responses = FormResponseJson(form.id, form.title, null, null, null, timestamp)
            .addGps(location)
            .addDuration(currentPageSequence.sumOf { it.time })
        responses.setResponseStack(model.responseStack)
        storeDraft(true)
        setResult(
            RESULT_OK, Intent()
                .putExtra(EXTRA_FORM, form)
                .putExtra(RESULT_ID, form.id)
                .putExtra(RESULT_NAME, form.title)
                .putExtra(EXTRA_RESPONSES, responses.toString())
                .putExtra(RESULT_TIMESTAMP, timestamp)
        )
        finish()
    }

    private fun storeDraft(completed: Boolean) {
        // Without the app's FormsModule (as under the library's tests) no draft is kept
        val repository = (application as? FormsModule)?.formsRepository ?: return
        val responses = model.jsonResponses.toString()
        val currentPage = pager.currentItem
        val timestamp = System.currentTimeMillis()
        draftScope.launch {
            repository.storeFormInProgress(form.id, form.title, responses, currentPage, jobId, timestamp, completed)
        }
    }

    // PageFragmentCallbacks

    override fun onGetPage(key: String): Page? {
        return model.findByKey(key)
    }

    override fun savePendingSurveyState() {
        storeDraft(false)
    }

    // ModelCallbacks

    override fun onPageDataChanged(page: Page?) {
        if (recalculateCutOffPage()) {
            pagerAdapter.notifyDataSetChanged()
        }
        updateBottomBar()
    }

    override fun onPageTreeChanged() {
        currentPageSequence = model.currentPageSequence
        recalculateCutOffPage()
        pagerAdapter.notifyDataSetChanged()
        updateBottomBar()
    }

    // ReviewFragment.Callbacks

    override fun onGetModel(): AbstractWizardModel {
        return model
    }

    override fun onEditScreenAfterReview(pageKey: String) {
        val position = currentPageSequence.indexOfFirst { it.key == pageKey }
        if (position >= 0) {
            pager.currentItem = position
        }
    }

    // SignatureCallbacks: the pager stands still while the driver signs

    override fun onSignatureStarted() {
        pager.lockSwipe()
    }

    override fun onSignatureFinished() {
        pager.unlockSwipe()
    }

    // RequestPermissionHandler

    override fun setRequestPermissionListener(listener: RequestPermissionListener?) {
        permissionListener = listener
    }

    override fun hasPermission(permission: String): Boolean {
        // From Android 10 the photos are written without the storage permission, which is no
        // longer granted
        if (permission == Manifest.permission.WRITE_EXTERNAL_STORAGE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true
        }
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    override fun requestPermission(permissions: Array<String>, requestCode: Int) {
        // Only what is missing is asked for
        ActivityCompat.requestPermissions(this, permissions.filterNot { hasPermission(it) }.toTypedArray(), requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_LOCATION) {
            if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
                startLocationUpdates()
            } else {
                locationListener?.permissionNotGranted()
            }
        } else {
            permissionListener?.onRequestPermission(requestCode, permissions, grantResults)
        }
    }

    // GeoFragment.LocationUpdatesHandler: the app's location repository when the application
    // offers one, else the GPS through Android's LocationManager

    override fun setLocationListener(locationListener: SimpleLocationListener?) {
        this.locationListener = locationListener
    }

    override fun startLocationUpdates() {
        if (repositoryCallback != null || managerListener != null) {
            return
        }
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) && !hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            requestPermission(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                REQUEST_LOCATION
            )
            return
        }
        val application = application
        if (application is LocationModule) {
            val callback = object : LocationCallback() {
                override fun onLocationChanged(location: PlainLocation?) {
                    locationListener?.onLocationChanged(location?.toLocation())
                }
            }
            repositoryCallback = callback
            application.locationRepository.requestLocationUpdates(LOCATION_INTERVAL, LOCATION_INTERVAL / 2, callback, 0f)
        } else {
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    locationListener?.onLocationChanged(location)
                }

                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

                override fun onProviderEnabled(provider: String) {}

                override fun onProviderDisabled(provider: String) {}
            }
            managerListener = listener
            (getSystemService(Context.LOCATION_SERVICE) as LocationManager)
                .requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, 0f, listener)
        }
    }

    override fun stopLocationUpdates() {
        repositoryCallback?.let { (application as LocationModule).locationRepository.removeLocationUpdates(it) }
        repositoryCallback = null
        managerListener?.let { (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(it) }
        managerListener = null
    }

    /**
     * The current page sequence, cut after the first required page without an answer, then the
     * review. Fragments are kept by page, so pages a branch moves keep their fragments.
     */
    private inner class FormPagerAdapter :
        FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getCount(): Int {
            return cutOffPage + 1
        }

        override fun getItem(position: Int): Fragment {
            return if (position < currentPageSequence.size) currentPageSequence[position].createFragment() else ReviewFragment()
        }

        override fun getItemId(position: Int): Long {
            return if (position < currentPageSequence.size) currentPageSequence[position].key.hashCode().toLong() else REVIEW_ITEM_ID
        }

        override fun getItemPosition(obj: Any): Int {
            // The review fragment has no page key
            val key = (obj as Fragment).arguments?.getString(BaseFragment.ARG_KEY)
            val position = if (key == null) currentPageSequence.size else currentPageSequence.indexOfFirst { it.key == key }
            return if (position in 0 until count) position else PagerAdapter.POSITION_NONE
        }
    }

    companion object {
        const val EXTRA_FORM = "extra_form"
        const val EXTRA_LOCATION = "extra_location"
        const val EXTRA_VEHICLE_TYPE = "extra_vehicle_type"
        const val EXTRA_RESPONSES = "extra_responses"
        const val RESULT_ID = "id"
        const val RESULT_NAME = "name"
        const val RESULT_TIMESTAMP = "timestamp"

        private const val EXTRA_PHONE = "extra_phone"
        private const val EXTRA_JOB_ID = "extra_job_id"
        private const val EXTRA_DRAFT = "extra_draft"
        private const val EXTRA_CURRENT_PAGE = "extra_current_page"

        private const val STATE_MODEL = "state_model"
        private const val REVIEW_ITEM_ID = Long.MAX_VALUE
        // Apart from the fragments' own codes (1 to 3)
        private const val REQUEST_LOCATION = 100
        private const val LOCATION_INTERVAL = 5000L

        // One thread keeps the drafts in order and outlives the screen, so the last one is kept
        private val draftScope = CoroutineScope(Executors.newSingleThreadExecutor().asCoroutineDispatcher())

        /**
         * Called by the application at start. The wizard needs nothing from it: it takes its
         * context from the activity.
         */
        @Suppress("UNUSED_PARAMETER")
        fun init(context: Context) {
        }

        /**
         * Called by the application at start. The wizard has only its own (native) pages, so there
         * is nothing to force.
         */
        @Suppress("UNUSED_PARAMETER")
        fun setForceNativeForms(force: Boolean) {
        }

        /**
         * The intent for a form, with the job's contact and a draft to go on with, if any. No page
         * sends e-mail, so [email] is not passed on.
         */
        @Suppress("UNUSED_PARAMETER")
        fun intent(
            context: Context, formDef: FormDef, location: Location, phone: ExternalPhone?, email: String?,
            jobId: Long?, responses: String?, currentPage: Int?
        ): Intent {
            val intent = Intent(context, FormActivity::class.java)
                .putExtra(EXTRA_FORM, formDef)
                .putExtra(EXTRA_LOCATION, location)
                .putExtra(EXTRA_PHONE, phone)
                .putExtra(EXTRA_DRAFT, responses)
            jobId?.let { intent.putExtra(EXTRA_JOB_ID, it) }
            currentPage?.let { intent.putExtra(EXTRA_CURRENT_PAGE, it) }
            return intent
        }
    }
}
