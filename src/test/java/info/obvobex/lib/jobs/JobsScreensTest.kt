package info.obvobex.lib.jobs

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.onesignal.OneSignal
import info.obvobex.driverapp.AppProcess
import info.obvobex.driverapp.AppProcess.eventually
import info.obvobex.driverapp.app.App
import info.obvobex.driverapp.data.AppDb
import info.obvobex.driverapp.main.MainActivity
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.toApiJob
import info.obvobex.server.FleetServer
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.joda.time.LocalDate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The jobs screens as Dana reaches them, from the main screen's jobs card, a notification or the
 * screens themselves, through the real App against the fleet server's stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class JobsScreensTest {
    private val server = FleetServer().start()
    private lateinit var app: App
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    private fun <T> db(query: AppDb.() -> T): T = runBlocking(Dispatchers.IO) { AppDb.getInstance(app).query() }

    @Before
    fun setUp() {
        app = AppProcess.start(server)
        // As the login screen does
        runBlocking(Dispatchers.IO) { app.api.loginWithCredentials("demo", "dana", "dana123") }
        app.client = "demo"
        app.user = "dana"
        app.password = "dana123"
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
    }

    @After
    fun tearDown() = server.stop()

    /** The activity the app started last, created and resumed */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> next(): T {
        eventually("next screen") { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
    }

    /** The main screen, once it counted today's [total] jobs */
    private fun main(total: Int): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        val count = main.findViewById<TextView>(R.id.txtCompletedJobsDescription)
        eventually("today's jobs counted") { count.text.startsWith("0 of $total ") }
        return main
    }

    /** The main screen's card of today's jobs */
    private fun jobsList(total: Int): JobsActivity {
        main(total).findViewById<View>(R.id.jobsCard).performClick()
        return next()
    }

    private fun JobsActivity.page(): View =
        (findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager).adapter as JobsActivity.SectionsPagerAdapter).currentFragment!!.requireView()

    private fun JobsActivity.list(): RecyclerView = page().findViewById(R.id.recyclerView)

    private fun RecyclerView.row(title: String): View =
        (0 until childCount).map { getChildAt(it) }.first { it.findViewById<TextView>(R.id.job_item_title)?.text == title }

    private fun RecyclerView.titles(): List<String> =
        (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(R.id.job_item_title)?.text?.toString() }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))
        idle()
    }

    private fun assign(objective: String) {
        app.apiJobsRepository.createJob(Job(objective = objective, status = 1, assignedUserId = 11, startDay = LocalDate.now(), jobTypeId = null).toApiJob())
    }

    @Test
    fun jobsListTabsSortReorderSearchAndRefresh() {
        // The dispatcher gives Dana two jobs for today without an hour
        listOf("Collect crates", "Return pallets").forEach { assign(it) }
        val activity = jobsList(4)
        val list = activity.list()
        eventually("today's jobs by hour") {
            list.titles() == listOf("Deliver pallets to Green Grocer", "Pick up returns at Harbor Market", "Collect crates", "Return pallets")
        }
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Previous (1)", "Today (4)", "Tomorrow", "Next 2 weeks"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        // Sorted by status: the server's own order puts "In progress" first
        list.findViewById<View>(R.id.sort_button).performClick()
        idle()
        (activity.supportFragmentManager.findFragmentByTag("jobs_lib_sorting_bottom_sheet_dialog_fragment") as DialogFragment)
            .requireDialog().findViewById<View>(R.id.status_layout).performClick()
        eventually("sorted by status") { list.titles().first() == "Pick up returns at Harbor Market" }

        // Search finds a job by its name
        shadowOf(activity).clickMenuItem(R.id.jobs_search)
        idle()
        val search = activity.supportFragmentManager.findFragmentByTag("SearchJobsDialogFragmentTag") as DialogFragment
        search.requireView().findViewById<EditText>(R.id.jobs_search_edittext).setText("Harbor")
        eventually("found by name") { search.requireView().findViewById<RecyclerView>(R.id.jobs_search_recyclerview).titles() == listOf("Pick up returns at Harbor Market") }
        search.dismiss()

        // A pull fetches the jobs again: a job the dispatcher added meanwhile shows up
        assign("Sweep the yard")
        // Robolectric draws no frame, so the pull's end animation never hands over: its listener is called as it would
        val refresh = activity.page().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        touch(refresh, MotionEvent.ACTION_DOWN, 100f, 10f)
        (1..10).forEach { touch(refresh, MotionEvent.ACTION_MOVE, 100f, 10f + it * 50f) }
        touch(refresh, MotionEvent.ACTION_UP, 100f, 510f)
        assertTrue(refresh.isRefreshing)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        eventually("fetched again") { "Sweep the yard" in list.titles() && tabs.getTabAt(1)!!.text == "Today (5)" }

        // Dragged by its handle, "Return pallets" goes above "Collect crates", and stays there
        val row = list.row("Return pallets")
        val handle = row.findViewById<View>(R.id.job_item_drag)
        val x = row.width - row.paddingEnd - handle.width / 2f
        touch(list, MotionEvent.ACTION_DOWN, x, row.top + row.paddingTop + handle.height / 2f)
        (1..10).forEach { touch(list, MotionEvent.ACTION_MOVE, x, row.top - it * row.height / 8f) }
        touch(list, MotionEvent.ACTION_UP, x, row.top - row.height * 1.25f)
        idle(1000)
        assertEquals(listOf("Return pallets", "Collect crates"), list.titles().filter { it == "Return pallets" || it == "Collect crates" })
        val ids = db { jobsDao().getAll() }.associate { it.objective to it.localId }
        eventually("order stored") {
            val order = runBlocking { app.jobsRepository.getJobsOrder() }
            (order[ids["Return pallets"]] ?: 99) < (order[ids["Collect crates"]] ?: 0)
        }
    }

    @Test
    fun aClosedJobFoundBySearchOpensReadOnly() {
        val jobs = jobsList(2)
        shadowOf(jobs).clickMenuItem(R.id.jobs_search)
        idle()
        val search = jobs.supportFragmentManager.findFragmentByTag("SearchJobsDialogFragmentTag") as DialogFragment
        search.requireView().findViewById<EditText>(R.id.jobs_search_edittext).setText("warehouse")
        val results = search.requireView().findViewById<RecyclerView>(R.id.jobs_search_recyclerview)
        eventually("found") { results.titles() == listOf("Service visit at North Warehouse") }
        results.getChildAt(0).performClick()
        val closed = next<ClosedJobActivity>()
        eventually("place shown") { closed.findViewById<TextView>(R.id.txtPoiName).text == "North Warehouse" }
        assertEquals("#403", closed.findViewById<TextView>(R.id.txtJobId).text.toString())
        assertEquals("Service visit at North Warehouse", closed.findViewById<TextView>(R.id.txtJobObjective).text.toString())
        assertTrue(closed.findViewById<TextView>(R.id.txtJobCompletedDate).text.startsWith(closed.getString(R.string.completed_f)))
    }

    @Test
    fun anOpenedNotificationOpensItsJob() {
        main(2)
        OneSignal.performNotificationOpened(JSONObject().put("jobId", 402))
        val job = next<JobActivity>()
        eventually("job loaded") { job.findViewById<TextView>(R.id.job_objective).text == "Pick up returns at Harbor Market" }
        assertEquals("In progress", job.findViewById<TextView>(R.id.current_status).text.toString())
    }
}
