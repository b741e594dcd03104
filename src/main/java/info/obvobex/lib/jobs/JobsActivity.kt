/*
 * Hosts the jobs screen as a tabbed pager: previous, today, tomorrow, next two weeks, and a tab
 * for jobs without a date. On creation it takes its dependencies from the Application object,
 * builds a pager adapter, and picks the opening tab from the launching intent. It shows the create
 * button only when the auth preferences allow it. The view model's count of undated jobs decides
 * whether the last tab exists, while list fragments report counts back through JobsCountListener
 * to label tabs. The sorting sheet callbacks go to whichever fragment the adapter last marked as
 * primary.
 */
package info.obvobex.lib.jobs

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProvider

import info.obvobex.formslib.repository.FormsModule
import info.obvobex.lib.analytics.AnalyticsModule
import info.obvobex.lib.analytics.AnalyticsRepository
import info.obvobex.lib.auth.AuthApiClient
import info.obvobex.lib.auth.logout.registerLogoutReceiver
import info.obvobex.lib.jobs.adapters.JobsAdapter
import info.obvobex.lib.jobs.analytics.JobAnalytics
import info.obvobex.lib.jobs.models.SortingOption
import info.obvobex.lib.jobs.repository.JobsModule
import info.obvobex.lib.jobs.ui.JobsSortingBottomSheet
import info.obvobex.lib.jobs.ui.SearchJobsDialogFragment
import info.obvobex.lib.log.LogModule
import info.obvobex.lib.log.Logger
import info.obvobex.lib.pois.PoisModule

import java.util.TimeZone

import kotlinx.android.synthetic.main.jobs_lib_activity_jobs.*
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.onPageChangeListener
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate

/**
 * Activity showing jobs, with tabs for previous, today, tomorrow, next 2 weeks and without date.
 *
 * The activity itself requires an implementation of all four interfaces in Application extending classes
 */
class JobsActivity : AppCompatActivity(), JobsCountListener, JobsSortingBottomSheet.JobSortingClickListener {

    // Member variables
    private lateinit var viewModel: JobsViewModel
    private lateinit var mSectionsPagerAdapter: SectionsPagerAdapter
    private lateinit var jobsModule: JobsModule
    private lateinit var poisModule: PoisModule
    private lateinit var formsModule: FormsModule
    private lateinit var authApiClient: AuthApiClient
    private var logger: Logger? = null
    var analyticsRepository: AnalyticsRepository? = null


    /**
     * Runs on the main dispatcher, so launched blocks may touch views directly; it is cancelled in
     * onDestroy so pending work cannot outlive the activity.
     */
    private val loadScope = MainScope()

    /**
     * Tab ids double as pager positions, which is why they start at zero and run in display order.
     */
    companion object {
        const val START_TAB = "start_tab"
        const val FEATURE_DRAG_SORTING = true
        const val TAB_JOBS_PREVIOUS = 0
        const val TAB_JOBS_TODAY = 1
        const val TAB_JOBS_TOMORROW = 2
        const val TAB_JOBS_NEXT_2_WEEKS = 3
        const val TAB_JOBS_WITHOUT_DATE = 4
    }

    /**
     * Must run before anything reads the lateinit modules, since each one is assigned only when
     * the Application implements that interface.
     */
    private fun initModules() {
        (application as? JobsModule)?.let {
            this.jobsModule = it
        }
        (application as? PoisModule)?.let {
            this.poisModule = it
        }
        (application as? FormsModule)?.let {
            this.formsModule = it
        }
        // The let block ends in an assignment, so authApi is Unit when the cast works and null
        // otherwise, and it serves only the null check below.
        val authApi = (application as? AuthApiClient)?.let {
            authApiClient = it
        }
        // Any missing required interface aborts creation here, so no lateinit module can be read
        // while unset later on.
        if ((application as? JobsModule) == null ||
            (application as? PoisModule) == null ||
            (application as? FormsModule) == null || authApi == null
        )
            throw IllegalArgumentException(
                "Must implement ${JobsModule::class.simpleName}, ${FormsModule::class.simpleName}, " +
                        "${PoisModule::class.simpleName} and ${AuthApiClient::class.simpleName} in your application class"
            )
        // Logger and analytics are optional, and every use of them is null-safe.
        logger = (application as? LogModule)?.logger
        (application as? AnalyticsModule)?.analyticsRepository?.let {
            analyticsRepository = it
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before the synthetic view properties such as toolbar,
        // viewPager, tabs and fab are used.
        setContentView(R.layout.jobs_lib_activity_jobs)
        initModules()

        // Listen for logout events
        registerLogoutReceiver(this)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Create the adapter that will return a fragment for each of the primary sections
        // of the activity.
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

        // Set up the ViewPager with the sections adapter.
        val startTab = intent?.extras?.getInt(START_TAB) ?: TAB_JOBS_PREVIOUS


        // Check that selected start tab is within bounds
        val selectedStartTab = when {
            // The adapter starts with all five tabs, so count is 5 at this point. An id of 7
            // clamps to 4, and a negative id falls back to the previous tab. A missing extra or
            // missing extras both give 0.
            startTab >= mSectionsPagerAdapter.count -> mSectionsPagerAdapter.count - 1
            startTab >= 0 -> startTab
            else -> TAB_JOBS_PREVIOUS
        }

        viewPager.adapter = mSectionsPagerAdapter
        viewPager.currentItem = selectedStartTab

        // Binds tab titles to the adapter's getPageTitle, which is the text that
        // onJobsCountChanged later rewrites.
        tabs.setupWithViewPager(viewPager)

        viewPager.onPageChangeListener {
            onPageSelected {
                // Maps each selected position to one analytics event, and any position past the
                // next-two-weeks tab counts as the without-date view.
                val event = when (it) {
                    TAB_JOBS_PREVIOUS -> JobAnalytics.Event.JOBS_PREVIOUS_VIEWED
                    TAB_JOBS_TODAY -> JobAnalytics.Event.JOBS_TODAY_VIEWED
                    TAB_JOBS_TOMORROW -> JobAnalytics.Event.JOBS_TOMORROW_VIEWED
                    TAB_JOBS_NEXT_2_WEEKS -> JobAnalytics.Event.JOBS_NEXT_2_WEEKS_VIEWED
                    else -> JobAnalytics.Event.JOBS_WITHOUT_DATE_VIEWED
                }
                analyticsRepository?.logEvent(event)
            }
        }


        // The preferences are read once. The click handler checks jobsCreate again on the same
        // object before opening NewJobActivity.
        loadScope.launch {
            authApiClient.stsaPrefs.let { stsaPrefs ->
                fab.visibility = if (stsaPrefs.jobsCreate) View.VISIBLE else View.GONE
                fab.setOnClickListener {
                    if (stsaPrefs.jobsCreate)
                        startActivity<NewJobActivity>()
                }
            }
        }
        // Set up last, because the observer calls mSectionsPagerAdapter, which has to be assigned
        // first.
        viewModel = setUpViewModel()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forward the result to every attached fragment
        supportFragmentManager.fragments.let { fragments ->
            fragments.forEach {
                // Every fragment the manager holds gets the result, whatever the request code, and
                // each fragment has to ignore codes it did not start.
                it.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Prepare initial ViewModel
     *
     * Also begin observing for changes
     */
    private fun setUpViewModel(): JobsViewModel {
        // The factory gets the Application, and the provider returns the same view model again
        // after configuration changes.
        return ViewModelProvider(this, ViewModelFactory(application)).get(JobsViewModel::class.java).apply {
            countJobsWithoutDate.observe(this@JobsActivity) { count ->
                if (count != null && count > 0)
                    // A positive count adds the undated tab, while null or zero removes it. addTab
                    // and removeTab do nothing if the tab is already in that state, so repeated
                    // emissions are harmless.
                    mSectionsPagerAdapter.addTab(TAB_JOBS_WITHOUT_DATE)
                else
                    mSectionsPagerAdapter.removeTab(TAB_JOBS_WITHOUT_DATE)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.jobs_menu, menu)
        // The reset-order item is inflated but always hidden here.
        menu.findItem(R.id.jobs_reset_order).isVisible = false
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            android.R.id.home -> {
                // The toolbar's up arrow behaves like the back button.
                onBackPressed()
                true
            }

            R.id.jobs_search -> {
                showJobsSearchDialog()
                true
            }

            R.id.jobs_reset_order -> {
                logger?.w("Clearing jobs order")
                jobsModule.resetJobsOrder()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun showJobsSearchDialog() {
        // Create an instance of the dialog fragment and show it
        val dialog = SearchJobsDialogFragment()
        // The tag lets the fragment manager find this dialog again later.
        dialog.show(supportFragmentManager.beginTransaction(), SearchJobsDialogFragment.TAG)
    }

    /**
     * Set count on tab title of specified tab
     */
    override fun onJobsCountChanged(fragmentId: Int, count: Int) {
        // Example: a count of 3 on the tomorrow tab gives "<tomorrow title> (3)", and a count of 0
        // or less restores the plain title.
        tabs.getTabAt(fragmentId)?.let {
            it.text =
                if (count <= 0) viewPager.adapter?.getPageTitle(fragmentId).toString()
                else "${viewPager.adapter?.getPageTitle(fragmentId)} ($count)"
        }
    }

    /**
     * Set count on closed jobs tab
     */
    override fun onClosedJobsCountChanged(count: Int) {
        // Closed-job counts are shown on the today tab's title, replacing any count set there by
        // onJobsCountChanged.
        tabs.getTabAt(TAB_JOBS_TODAY)?.let {
            it.text =
                if (count <= 0) viewPager.adapter?.getPageTitle(TAB_JOBS_TODAY).toString()
                else "${viewPager.adapter?.getPageTitle(TAB_JOBS_TODAY)} ($count)"
        }
    }

    override fun onDestroy() {
        // Cancelled before super so the launched block cannot run against a destroyed activity.
        loadScope.cancel()
        super.onDestroy()
    }

    /**
     * Sorting goes only to the fragment last set as primary. Until the pager sets one, or if it is
     * not a JobsListFragment, the choice is dropped.
     */
    override fun onTimeSelected(dialog: Dialog?) {
        (mSectionsPagerAdapter.currentFragment as? JobsListFragment)?.setSorting(SortingOption.HOUR)
    }

    override fun onDistanceSelected(dialog: Dialog?) {
        (mSectionsPagerAdapter.currentFragment as? JobsListFragment)?.setSorting(SortingOption.DISTANCE)
    }

    override fun onStatusSelected(dialog: Dialog?) {
        (mSectionsPagerAdapter.currentFragment as? JobsListFragment)?.setSorting(SortingOption.STATUS)
    }


    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    inner class SectionsPagerAdapter(fm: androidx.fragment.app.FragmentManager) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * Written only by setPrimaryItem, so it always follows the page the pager shows.
         */
        var currentFragment: Fragment? = null
            private set

        /**
         * Kept in ascending order. Only the undated tab, the highest id, is ever added or removed,
         * so the list index of each tab equals its id, and getItem and getPageTitle rely on that.
         */
        private val currentTabs: MutableList<Int> = mutableListOf(
            TAB_JOBS_PREVIOUS,
            TAB_JOBS_TODAY,
            TAB_JOBS_TOMORROW,
            TAB_JOBS_NEXT_2_WEEKS,
            TAB_JOBS_WITHOUT_DATE
        )

        override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
            if (currentFragment !== obj) {
                // The reference check skips reassignment when the pager reports the same page
                // again.
                currentFragment = obj as Fragment
            }
            super.setPrimaryItem(container, position, obj)
        }

        override fun getItem(position: Int): Fragment {
            // Dates are computed when the fragment is made, in the device's default zone, so a
            // fragment created before midnight keeps that day's bounds.
            val now = LocalDate.now(DateTimeZone.forTimeZone(TimeZone.getDefault()))
            val tomorrow = now.plusDays(1)
            val twoDaysFromNow = now.plusDays(2)
            val twoWeeksFromNow = now.plusWeeks(2)

            val todayStr = now.toString("yyyy-MM-dd")
            val tomorrowStr = tomorrow.toString("yyyy-MM-dd")
            val twoDaysFromNowStr = twoDaysFromNow.toString("yyyy-MM-dd")
            val twoWeeksFromNowStr = twoWeeksFromNow.toString("yyyy-MM-dd")
            // The date at epoch instant 0 in the default zone serves as the earliest bound for the
            // previous tab.
            val oldDate = LocalDate(0).toString("yyyy-MM-dd")

            val noPreviousJobsString = getString(R.string.no_previous_jobs)
            val noTodayJobsString = getString(R.string.no_jobs_scheduled_for_today)
            val noTomorrowJobsString = getString(R.string.no_jobs_scheduled_for_tomorrow)
            val noFutureJobsString = getString(R.string.no_jobs_scheduled_for_the_next_2_weeks)

            // getItem is called to instantiate the fragment for the given page.
            return when (position) {
                // Each dated tab gets a start and an end day, and each tab's end day is the next
                // tab's start day: previous runs from oldDate to today, today to tomorrow,
                // tomorrow to today+2, and next two weeks from today+2 to today+14.
                TAB_JOBS_PREVIOUS -> JobsListFragment.newInstance(
                    position,
                    oldDate,
                    todayStr,
                    noPreviousJobsString,
                    showAddJobSuggestion = false,
                    orientation = JobsAdapter.Orientation.DESC
                )


                // Only the today and tomorrow tabs show a sorting button, and only today suggests
                // adding a job.
                TAB_JOBS_TODAY -> JobsListFragment.newInstance(
                    position,
                    todayStr,
                    tomorrowStr,
                    noTodayJobsString,
                    showAddJobSuggestion = true,
                    showSortingButton = true

                )
                TAB_JOBS_TOMORROW -> JobsListFragment.newInstance(
                    position,
                    tomorrowStr,
                    twoDaysFromNowStr,
                    noTomorrowJobsString,
                    showSortingButton = true
                )

                // Uses the default values of the optional flags.
                TAB_JOBS_NEXT_2_WEEKS -> JobsListFragment.newInstance(
                    position,
                    twoDaysFromNowStr,
                    twoWeeksFromNowStr,
                    noFutureJobsString
                )
                else -> JobsListFragment.newInstance(
                    position,
                    null,
                    null,
                    null
                )
            }
        }

        /**
         * Drives both the pager's page count and, through setupWithViewPager, the number of tabs.
         */
        override fun getCount(): Int {
            return currentTabs.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                TAB_JOBS_PREVIOUS -> getString(R.string.previous)
                TAB_JOBS_TODAY -> getString(R.string.today)
                TAB_JOBS_TOMORROW -> getString(R.string.tomorrow)
                TAB_JOBS_NEXT_2_WEEKS -> getString(R.string.next_two_weeks)
                // Any unknown position gets the same title as the undated tab.
                TAB_JOBS_WITHOUT_DATE -> getString(R.string.completed_jobs)
                else -> getString(R.string.completed_jobs)
            }
        }

        fun removeTab(tab: Int) {
            if (currentTabs.contains(tab)) {
                // Removing by value, not by index, because the list holds tab ids.
                currentTabs.remove(tab)
                notifyDataSetChanged()
            }
        }

        fun addTab(tab: Int) {
            if (!currentTabs.contains(tab)) {
                currentTabs.add(tab)
                // Sorting keeps ids in ascending order so the added undated tab sits last and its
                // position matches its id.
                currentTabs.sort()
                notifyDataSetChanged()
            }
        }
    }
}
