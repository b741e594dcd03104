/*
 * Runs the jobs screens end to end through the real App under Robolectric against a FleetServer.
 * The server is started per test, and the app is started and logged in before each test. Screens
 * are reached as a user would: through the main screen's jobs card, list rows, menu items and
 * notification opens. Each activity the app starts is taken from the shadow application and built
 * with next(). Background work is awaited with eventually. Results are checked on the views, in
 * the app's database, and in the updates, created jobs and form responses the server recorded.
 */
package info.obvobex.lib.jobs

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.onesignal.OneSignal
import info.obvobex.driverapp.AppProcess
import info.obvobex.driverapp.AppProcess.crashesOf
import info.obvobex.driverapp.AppProcess.db
import info.obvobex.driverapp.AppProcess.eventually
import info.obvobex.driverapp.app.App
import info.obvobex.driverapp.data.HistoryEvent
import info.obvobex.driverapp.data.PendingForm
import info.obvobex.driverapp.main.MainActivity
import info.obvobex.formslib.wizard.FormActivity
import info.obvobex.formslib.wizard.currentPage
import info.obvobex.formslib.wizard.fix
import info.obvobex.formslib.wizard.idle
import info.obvobex.formslib.wizard.ui.DateFragment
import info.obvobex.formslib.wizard.ui.GeoFragment
import info.obvobex.formslib.wizard.ui.NumberFragment
import info.obvobex.formslib.wizard.ui.ReviewFragment
import info.obvobex.formslib.wizard.ui.SignatureFragment
import info.obvobex.formslib.wizard.ui.SingleTextFieldFragment
import info.obvobex.lib.jobs.adapters.Item
import info.obvobex.lib.jobs.adapters.JobsAdapter
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.toApiJob
import info.obvobex.server.FleetServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.joda.time.LocalDate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowDialog

/**
 * The jobs screens as Dana reaches them, from the main screen's jobs card, a notification or the
 * screens themselves, through the real App against the fleet server's stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class JobsScreensTest {
    /**
     * Each test class instance starts its own server, and tearDown stops it.
     */
    private val server = FleetServer().start()
    private lateinit var app: App

    @Before
    fun setUp() {
        app = AppProcess.start(server)
        // The app is logged in and granted location and storage permissions before any screen is
        // opened.
        AppProcess.logIn(app)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun tearDown() = server.stop()

    /** The activity the app started last, created and resumed */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> next(): T {
        // Waits until an activity has been started, then takes it off the queue. The activity is
        // built from the class its component names and taken through setup. The unchecked cast
        // trusts the caller's type.
        eventually("next screen") { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
    }

    /** The main screen, once it counted today's [total] jobs */
    private fun main(total: Int): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        val count = main.findViewById<TextView>(R.id.txtCompletedJobsDescription)
        // The count text begins with zero completed out of the given total, which marks the main
        // screen as loaded.
        eventually("today's jobs counted") { count.text.startsWith("0 of $total ") }
        return main
    }

    /** The main screen's card of today's jobs */
    private fun jobsList(total: Int): JobsActivity {
        main(total).findViewById<View>(R.id.jobsCard).performClick()
        return next()
    }

    /**
     * The current page of the jobs pager, reached through its adapter's current fragment.
     */
    private fun JobsActivity.page(): View =
        (findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager).adapter as JobsActivity.SectionsPagerAdapter).currentFragment!!.requireView()

    private fun JobsActivity.list(): RecyclerView = page().findViewById(R.id.recyclerView)

    /**
     * Finds a row among the laid-out children only, so a row scrolled out of view is not found.
     */
    private fun RecyclerView.row(title: String): View =
        (0 until childCount).map { getChildAt(it) }.first { it.findViewById<TextView>(R.id.job_item_title)?.text == title }

    private fun RecyclerView.titles(): List<String> =
        (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(R.id.job_item_title)?.text?.toString() }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        // Both event times are the current uptime, and the test idles after each event so the view
        // handles it before the next.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))
        idle()
    }

    private fun assign(objective: String) {
        // Creates a job for today on the server, assigned to user 11 with status 1.
        app.apiJobsRepository.createJob(Job(objective = objective, status = 1, assignedUserId = 11, startDay = LocalDate.now(), jobTypeId = null).toApiJob())
    }

    /**
     * Reads the history event types in id order straight from the database.
     */
    private fun historyTypes() = app.db { query("SELECT type FROM history_events ORDER BY id", null).use { c -> List(c.count) { c.moveToNext(); c.getInt(0) } } }

    @Test
    fun jobsListTabsSortReorderSearchAndRefresh() {
        // The dispatcher gives Dana two jobs for today without an hour
        listOf("Collect crates", "Return pallets").forEach { assign(it) }
        // The total of 4 counts the server's two jobs for today plus the two just assigned.
        val activity = jobsList(4)
        val list = activity.list()
        eventually("today's jobs by hour") {
            list.titles() == listOf("Deliver pallets to Green Grocer", "Pick up returns at Harbor Market", "Collect crates", "Return pallets")
        }
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        // Tab titles carry their job count where a count is shown.
        assertEquals(listOf("Previous (1)", "Today (4)", "Tomorrow", "Next 2 weeks"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        // Sorted by status: the server's own order puts "In progress" first
        list.findViewById<View>(R.id.sort_button).performClick()
        idle()
        (activity.supportFragmentManager.findFragmentByTag("jobs_lib_sorting_bottom_sheet_dialog_fragment") as DialogFragment)
            .requireDialog().findViewById<View>(R.id.status_layout).performClick()
        // Sorting by status is chosen from the sort sheet. The job in progress then moves to the
        // top.
        eventually("sorted by status") { list.titles().first() == "Pick up returns at Harbor Market" }

        // Search finds a job by its name
        shadowOf(activity).clickMenuItem(R.id.jobs_search)
        idle()
        val search = activity.supportFragmentManager.findFragmentByTag("SearchJobsDialogFragmentTag") as DialogFragment
        search.requireView().findViewById<EditText>(R.id.jobs_search_edittext).setText("Harbor")
        // Typing part of a job's name narrows the search results to that one job.
        eventually("found by name") { search.requireView().findViewById<RecyclerView>(R.id.jobs_search_recyclerview).titles() == listOf("Pick up returns at Harbor Market") }
        search.dismiss()

        // A pull fetches the jobs again: a job the dispatcher added meanwhile shows up
        assign("Sweep the yard")
        // Robolectric draws no frame, so the pull's end animation never hands over: its listener is called as it would
        val refresh = activity.page().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // A downward drag of 500 px in ten moves leaves the layout refreshing.
        touch(refresh, MotionEvent.ACTION_DOWN, 100f, 10f)
        (1..10).forEach { touch(refresh, MotionEvent.ACTION_MOVE, 100f, 10f + it * 50f) }
        touch(refresh, MotionEvent.ACTION_UP, 100f, 510f)
        assertTrue(refresh.isRefreshing)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The refresh is confirmed by the new row and by the today tab's count rising to 5.
        eventually("fetched again") { "Sweep the yard" in list.titles() && tabs.getTabAt(1)!!.text == "Today (5)" }

        // Dragged by its handle, "Return pallets" goes above "Collect crates", and stays there
        val row = list.row("Return pallets")
        val handle = row.findViewById<View>(R.id.job_item_drag)
        // The touch point is the horizontal centre of the drag handle, measured from the row's
        // right edge.
        val x = row.width - row.paddingEnd - handle.width / 2f
        touch(list, MotionEvent.ACTION_DOWN, x, row.top + row.paddingTop + handle.height / 2f)
        (1..10).forEach { touch(list, MotionEvent.ACTION_MOVE, x, row.top - it * row.height / 8f) }
        touch(list, MotionEvent.ACTION_UP, x, row.top - row.height * 1.25f)
        // A second of idling lets the drop settle before the titles are read.
        idle(1000)
        assertEquals(listOf("Return pallets", "Collect crates"), list.titles().filter { it == "Return pallets" || it == "Collect crates" })
        val ids = app.db { jobsDao().getAll() }.associate { it.objective to it.localId }
        eventually("order stored") {
            val order = runBlocking { app.jobsRepository.getJobsOrder() }
            (order[ids["Return pallets"]] ?: 99) < (order[ids["Collect crates"]] ?: 0)
        }
    }

    @Test
    fun aJobIsCompletedAtItsPlaceWithItsFormFilled() {
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // A last known position at the job's place is set before the list opens.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(-34.588, -58.43))
        val jobs = jobsList(2)
        eventually("job listed") { jobs.list().titles().isNotEmpty() }
        jobs.list().row("Deliver pallets to Green Grocer").performClick()
        val job = next<JobActivity>()

        // Directions to the job's place, and a call to its contact
        eventually("place shown") { job.findViewById<View>(R.id.job_location_directions).isShown }
        job.findViewById<View>(R.id.job_location_directions).performClick()
        val chooser = shadowOf(app).nextStartedActivity
        // The chooser wraps a geo intent naming the place and its coordinates.
        assertEquals("geo:-34.588,-58.43?q=-34.588,-58.43(Green Grocer)", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
        job.findViewById<View>(R.id.job_phone).performClick()
        idle()
        (job.supportFragmentManager.findFragmentByTag("jobs_lib_contact_bottom_sheet_dialog_fragment") as DialogFragment)
            .requireDialog().findViewById<View>(R.id.call_layout).performClick()
        // Choosing call in the contact sheet dials the contact's number.
        assertEquals("tel:+54 11 5555 0101", shadowOf(app).nextStartedActivity.dataString)

        // The job's delivery report, filled page by page at the grocer's door
        val forms = job.findViewById<RecyclerView>(R.id.job_forms_list)
        eventually("form listed") { forms.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.btnFillForm)?.isShown == true }
        forms.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnFillForm).performClick()
        val statuses = job.findViewById<RecyclerView>(R.id.statusRecyclerView)
        // While the job's form is unfilled, the Done status is disabled.
        assertTrue(statuses.doneDisabled())
        val form = next<FormActivity>()
        val nextButton = form.findViewById<Button>(info.obvobex.formslib.R.id.next_button)
        fun page() = form.currentPage().requireView()
        // Waits for the page to enable next, then presses it and idles.
        fun turn() = run { eventually("${form.currentPage().javaClass.simpleName} answered") { nextButton.isEnabled }; nextButton.performClick(); idle() }
        // the device's media store keeps the signature (its first picture) in a file
        val media = File(app.cacheDir, "media1.jpg")
        // The signature is saved as the first picture in the media store, so its URI's streams are
        // tied to a cache file.
        val signature = Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1")
        shadowOf(app.contentResolver).run {
            registerOutputStreamSupplier(signature) { media.outputStream() }
            registerInputStreamSupplier(signature) { media.inputStream() }
        }
        // Each page is answered by its type until the review is reached. Page types not listed are
        // passed on unanswered. Two seconds of idling let location, date and signature work settle
        // before turning.
        while (form.currentPage() !is ReviewFragment) {
            when (form.currentPage()) {
                is SingleTextFieldFragment -> page().findViewById<EditText>(R.id.edtInput).setText("Ana Ruiz")
                is GeoFragment -> locations.simulateLocation(fix(-34.588, -58.43))
                is DateFragment -> {
                    page().findViewById<View>(R.id.txtDate).performClick()
                    (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                }
                is NumberFragment -> page().findViewById<EditText>(R.id.edtInput).setText("6")
                is SignatureFragment -> page().findViewById<View>(R.id.signatureView).let { pad ->
                    listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEachIndexed { i, action -> touch(pad, action, 20f + i * 40, 30f + i * 10) }
                }
            }
            idle(2000)
            turn()
        }
        // The last turn leaves the review, and the form finishes.
        turn()
        assertTrue(form.isFinishing)
        // The form's result is handed to the job screen as the answer to the intent the form was
        // started with.
        shadowOf(job).receiveResult(form.intent, shadowOf(form).resultCode, shadowOf(form).resultIntent)

        // With the form done, "Done" closes the job here and on the server, with its report
        eventually("completion allowed") { !statuses.doneDisabled() }
        statuses.done().findViewById<View>(R.id.status_background).performClick()
        eventually("job closed") { job.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(job).resultCode)
        // The server must record an update for job 401 with status "3".
        eventually("closed on the server") { server.jobUpdates.any { it["id"].asLong == 401L && it["status"].asString == "3" } }
        eventually("report sent") { server.formResponses.size == 1 }
        val report = server.formResponses.single()
        // The report carries form 302 and the job's id 401 in its JSON.
        assertEquals(302L, report["form_id"].asLong)
        assertEquals(401L, report["json"].asJsonObject["job_id"].asLong)
    }

    @Test
    fun aFormFilledBeforeTheScreenTurnsIsCountedOnce() {
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(-34.588, -58.43))
        val jobs = jobsList(2)
        eventually("job listed") { jobs.list().titles().isNotEmpty() }
        val localId = app.db { jobsDao().getAll() }.single { it.objective == "Deliver pallets to Green Grocer" }.localId
        // A completed pending form is stored for the job before its screen opens, so completion is
        // allowed from the start.
        app.db { pendingFormDao().insert(PendingForm(0, 7, 302, "Delivery report", 0, "{}", localId, null, 1L, completed = true)) }
        jobs.list().row("Deliver pallets to Green Grocer").performClick()
        val job = Robolectric.buildActivity(JobActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        fun allowed() = job.get().findViewById<RecyclerView>(R.id.statusRecyclerView).let { it.childCount > 0 && !it.doneDisabled() }
        eventually("completion allowed") { allowed() }

        // Recreating the job screen must not count the form again. Completion stays allowed.
        job.recreate()

        eventually("completion still allowed") { allowed() }
    }

    @Test
    fun aFormAddedByAnEditIsListed() {
        main(2)
        // Opening a notification with job id 402 starts that job's screen.
        OneSignal.performNotificationOpened(JSONObject().put("jobId", 402))
        val job = next<JobActivity>()
        eventually("job loaded") { job.findViewById<TextView>(R.id.current_status).text == "In progress" }
        shadowOf(job).clickMenuItem(R.id.action_edit_job)
        val edit = shadowOf(app).nextStartedActivity

        // The job is returned from the edit screen with form 302 added.
        val edited = edit.getParcelableExtra<Job>(JobActivity.EXTRA_JOB)!!.copy(formIds = listOf(302L))
        shadowOf(job).receiveResult(edit, Activity.RESULT_OK, Intent().putExtra(JobActivity.EXTRA_JOB, edited))

        val forms = job.findViewById<RecyclerView>(R.id.job_forms_list)
        // The form list then shows the added form by its name.
        eventually("form listed") { forms.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.txtFormName)?.text == "Delivery report" }
    }

    @Test
    fun aNewJobsDialogsCloseWithoutAChoice() {
        val jobs = jobsList(2)
        eventually("may create") { jobs.findViewById<View>(R.id.fab).isShown }
        jobs.findViewById<View>(R.id.fab).performClick()
        val create = next<NewJobActivity>()

        // The forms list closed while it loads and a pull fetches the forms: the loads that come
        // back after must not reach for its view (a crash of the app, reported to this thread)
        val crashes = crashesOf {
            create.findViewById<View>(R.id.addFormLayout).performClick()
            create.supportFragmentManager.executePendingTransactions()
            val forms = create.supportFragmentManager.findFragmentByTag(SelectFormsDialogFragment.TAG) as DialogFragment
            // The forms fetched so far are counted, so a later fetch can be told apart.
            val fetches = server.requests.count { "getForms" in it }
            (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .get(forms.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
            idle()
            // The dialog is dismissed while the refresh is still loading.
            forms.dismiss()
            create.supportFragmentManager.executePendingTransactions()
            eventually("forms fetched") { server.requests.count { "getForms" in it } > fetches }
            // The later fetch is awaited, then fifty rounds of idling and sleeping give its result
            // time to arrive after the dialog is gone.
            repeat(50) { idle(); Thread.sleep(20) }
        }
        assertEquals(emptyList<Throwable>(), crashes)

        // A custom repeat with its interval cleared
        create.onCustomRecurrenceSelected()
        idle()
        val repeat = (create.supportFragmentManager.findFragmentByTag("custom_recurrence_dialog") as DialogFragment).requireDialog() as AlertDialog
        repeat.findViewById<EditText>(R.id.recurrence_dialog_interval)!!.setText("")
        repeat.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Confirming the empty interval still closes the dialog.
        assertFalse(repeat.isShowing)
    }

    /**
     * Finds the Done card among the laid-out status rows.
     */
    private fun RecyclerView.done() = (0 until childCount).map { getChildAt(it) }.first { it.findViewById<TextView>(R.id.status_title).text == "Done" }
    /**
     * The disabled layer being visible is what marks Done as disabled.
     */
    private fun RecyclerView.doneDisabled() = done().findViewById<View>(R.id.status_disabled_layer).visibility == View.VISIBLE

    @Test
    fun aNewJobIsCreatedThenEditedOnTheServerKeepingItsStatus() {
        val jobs = jobsList(2)
        eventually("may create") { jobs.findViewById<View>(R.id.fab).isShown }
        jobs.findViewById<View>(R.id.fab).performClick()
        val create = next<NewJobActivity>()
        create.findViewById<EditText>(R.id.edtJobName).setText("Wash the van")
        idle()
        shadowOf(create).clickMenuItem(R.id.action_create)
        // The creating screen finishes, and the server records the new job.
        eventually("created") { create.isFinishing }
        eventually("created on the server") { server.createdJobs.any { it["objective"].asString == "Wash the van" } }

        // Edited from its own screen, opened from the list once its row holds the server's id
        val list = jobs.list()
        // The row is only opened once the list holds the server's id for the job.
        eventually("listed with its server id") {
            (list.adapter as JobsAdapter).items.any { (it as? Item.JobItem)?.job?.id == server.createdJobs.single()["id"].asLong }
        }
        idle()
        list.row("Wash the van").performClick()
        val job = next<JobActivity>()
        // A fresh menu is inflated each poll, so the edit item's visibility reflects the current
        // state.
        eventually("may edit") { RoboMenu(job).also { job.onCreateOptionsMenu(it) }.findItem(R.id.action_edit_job).isVisible }
        shadowOf(job).clickMenuItem(R.id.action_edit_job)
        val edit = next<NewJobActivity>()
        eventually("job loaded") { edit.findViewById<EditText>(R.id.edtJobName).text.toString() == "Wash the van" }
        edit.findViewById<EditText>(R.id.edtJobDescription).setText("Inside and out")
        shadowOf(edit).clickMenuItem(R.id.action_create)
        eventually("saved") { edit.isFinishing }

        eventually("edit sent") { server.jobUpdates.any { it["description"]?.asString == "Inside and out" } }
        val update = server.jobUpdates.single()
        // The edit sends the same status the job was created with.
        assertEquals(server.createdJobs.single()["status"].asString, update["status"].asString)
        assertEquals(1, app.db { jobsDao().getAll() }.single { it.objective == "Wash the van" }.status)
        // The history holds two events in id order: the creation type, then the type one above it.
        assertEquals(listOf(HistoryEvent.TYPE_JOB_CREATED, HistoryEvent.TYPE_JOB_CREATED + 1), historyTypes())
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
        // The id is shown with a leading # sign.
        assertEquals("#403", closed.findViewById<TextView>(R.id.txtJobId).text.toString())
        assertEquals("Service visit at North Warehouse", closed.findViewById<TextView>(R.id.txtJobObjective).text.toString())
        // The completed-date text starts with the completed label.
        assertTrue(closed.findViewById<TextView>(R.id.txtJobCompletedDate).text.startsWith(closed.getString(R.string.completed_f)))
    }

    @Test
    fun anOpenedNotificationOpensItsJob() {
        main(2)
        OneSignal.performNotificationOpened(JSONObject().put("jobId", 402))
        val job = next<JobActivity>()
        // Waiting for the objective shows the job was loaded from the notification's id.
        eventually("job loaded") { job.findViewById<TextView>(R.id.job_objective).text == "Pick up returns at Harbor Market" }
        assertEquals("In progress", job.findViewById<TextView>(R.id.current_status).text.toString())
    }
}
