/*
 * Logs in through the login screen and checks the main screen against a FleetServer that serves a
 * temporary copy of its data file. Tests edit that copy to change what the server returns. Each
 * test starts with logIn, which leaves main holding the main screen's controller. Helpers then
 * read its views, wait for list rows, follow started activities and hand results back. Server-side
 * effects are read through server.vehicleState(101) and the server's recorded lists, mostly inside
 * eventually, because the app sends them asynchronously. Touch input is built from MotionEvent
 * sequences, and one step calls a hidden View method by reflection because Robolectric draws no
 * frames.
 */
package info.obvobex.driverapp.main

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import info.obvobex.driverapp.AppProcess
import info.obvobex.driverapp.AppProcess.db
import info.obvobex.driverapp.AppProcess.eventually
import info.obvobex.driverapp.R
import info.obvobex.driverapp.app.App
import info.obvobex.driverapp.login.LoginActivity
import info.obvobex.driverapp.route.RouteActivity
import info.obvobex.driverapp.selectpoi.SelectPoiActivity
import info.obvobex.driverapp.services.DownloadPoisWorker
import info.obvobex.formslib.wizard.idle
import info.obvobex.server.FleetServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * The main screen after Dana logs in, against the fleet server's stand-in: what she sees and what
 * the server stores when she changes the vehicle's state, cargo, destination, route stop and
 * odometer, and the menu's log out and privacy policy.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Parsed from the shared data file for each test; tests edit this object, never that file.
     */
    private val data = JsonParser.parseString(File(FleetServer.DATA_FILE).readText()).asJsonObject
    /**
     * The server reads this temporary copy, so edits to data reach it only after serve writes
     * them.
     */
    private val dataFile = File.createTempFile("fleet", ".json").apply { deleteOnExit(); writeText(data.toString()) }
    private val server = FleetServer(dataFile).start()
    /**
     * The app exists before logIn, so tests can grant permissions or schedule downloads on it
     * first.
     */
    private val app: App = AppProcess.start(server)
    /**
     * A getter, so each access returns the first vehicle of the current data, and edits through it
     * change data in place.
     */
    private val van: JsonObject get() = data["vehicles"].asJsonArray[0].asJsonObject
    /**
     * Set only by logIn; view and text throw until a test has logged in.
     */
    private lateinit var main: ActivityController<MainActivity>

    @After
    fun tearDown() = server.stop()

    /** The server serves [data] as it stands now */
    private fun serve() {
        dataFile.writeText(data.toString())
        // The server is reset after the file is rewritten so that it serves the new contents.
        server.reset()
    }

    private fun <T : View> view(id: Int): T = main.get().findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    /**
     * The !! fails the test if the server holds no state for vehicle 101.
     */
    private fun serverVan() = server.vehicleState(101)!!

    /** Dana logs in and the login screen opens the main screen, which shows her van */
    private fun logIn() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.edtClient).setText("demo")
        login.findViewById<EditText>(R.id.edtUser).setText("dana")
        login.findViewById<EditText>(R.id.edtPassword).setText("dana123")
        // The fields are filled before the click, so the login uses them.
        login.findViewById<View>(R.id.btnLogin).performClick()
        eventually("main screen opened") { shadowOf(login).peekNextStartedActivity() != null }
        // Built from the intent the login screen started, so the main screen receives what login
        // passed to it.
        main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup()
        // Also waits for the refresh spinner to stop, so later reads see loaded data.
        eventually("van shown") { text(R.id.txtDescription) == "Van 1" && !view<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing }
    }

    /** The first row of [list] showing [title], once the list shows it */
    private fun row(list: RecyclerView, title: String): View {
        var found: View? = null
        eventually("row $title") {
            // Idles 20 ms on each try, so the list can bind rows between checks.
            idle(20)
            // findViewsWithText matches contained text and ignores case, so any row whose text
            // includes title counts; the first such child wins.
            found = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { row ->
                ArrayList<View>().also { row.findViewsWithText(it, title, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()
            }
            found != null
        }
        return found!!
    }

    private fun <T : Activity> follow(from: Activity, type: Class<T>): ActivityController<T> {
        val intent = shadowOf(from).nextStartedActivity
        // Fails unless the next started activity targets the expected class. Reading the intent
        // consumes it, so each start can be followed once.
        assertEquals(type.name, intent.component?.className)
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** Hands [from]'s result back to the main screen, as Android does when [from] finishes */
    private fun returnToMain(from: Activity) {
        // Only a finished screen has a result to return.
        assertTrue(from.isFinishing)
        // Pairs the intent main started for a result with from's result code and data.
        shadowOf(main.get()).receiveResult(shadowOf(main.get()).nextStartedActivityForResult.intent,
            shadowOf(from).resultCode, shadowOf(from).resultIntent)
    }

    private fun pullToRefresh(layout: SwipeRefreshLayout) {
        // Event times are spaced 50 ms apart, starting now.
        val start = SystemClock.uptimeMillis()
        // Down at y 10, moves to 60 and 400, then up at 400, all at x 100: a 390-pixel downward
        // pull.
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to 400f,
            MotionEvent.ACTION_UP to 400f).forEachIndexed { i, (action, y) ->
            layout.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 50L, action, 100f, y, 0))
        }
        // Gives the refresh and its animation a second to run.
        idle(1000)
        // The spinner learns that its animation ended from a drawn frame, and Robolectric draws none
        val spinner = (0 until layout.childCount).map { layout.getChildAt(it) }.single { it.javaClass.simpleName == "CircleImageView" }
        // Calls View's onAnimationEnd on the spinner so the refresh layout sees the animation as
        // over.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
    }

    private fun tap(seekBar: SeekBar, fraction: Float) {
        val start = SystemClock.uptimeMillis()
        // x is the tapped fraction of the track between the paddings. For a 500-pixel bar with
        // 20-pixel paddings, tapping at 0.5 gives 20 + 0.5 × 460 = 250.
        val x = seekBar.paddingLeft + fraction * (seekBar.width - seekBar.paddingLeft - seekBar.paddingRight)
        seekBar.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, seekBar.height / 2f, 0))
        seekBar.dispatchTouchEvent(MotionEvent.obtain(start, start + 50, MotionEvent.ACTION_UP, x, seekBar.height / 2f, 0))
    }

    @Test
    fun showsTheVehicleDriverCargoDestinationRouteAndJobsAndRefreshes() {
        logIn()
        assertEquals("Dana Driver", main.get().supportActionBar!!.title)
        assertEquals("AB 123 CD", text(R.id.txtLicencePlate))
        // The server's odometer is shown with digit grouping and a km unit.
        assertEquals("45,210 km", text(R.id.txtOdometer))
        // Current over maximum: volume 3.50 of 12.0 and weight 420.00 of 1500.0, as the data file
        // serves them.
        assertEquals("3.50 / 12.0", text(R.id.txtEstimatedVolume))
        assertEquals("420.00 / 1500.0", text(R.id.txtEstimatedWeight))
        assertEquals("Green Grocer", text(R.id.txtDestinationSelector))
        assertEquals("Route: Morning route", text(R.id.txtRouteName))
        assertEquals("POI list", text(R.id.txtRouteType))
        assertEquals("Green Grocer", text(R.id.txtPoiInRouteDestination))
        eventually("today's jobs counted") { text(R.id.txtCompletedJobsDescription) == "0 of 2 completed today" }

        // Changes the served data; only the refresh below brings the new description and the
        // volume 6.00 to the screen.
        van["vehicle"].asJsonObject.addProperty("description", "Van 1 (spare)")
        van["cargo"].asJsonObject.addProperty("volume", 6.0)
        serve()
        pullToRefresh(view(R.id.swipeRefreshLayout))
        eventually("refreshed from the server") { text(R.id.txtDescription) == "Van 1 (spare)" }
        assertEquals("6.00 / 12.0", text(R.id.txtEstimatedVolume))
    }

    @Test
    fun changesTheVehicleStateFromTheSheetAndStops() {
        logIn()
        eventually("state shown") { text(R.id.txtStateName) == "Available" }
        view<View>(R.id.imgBtnStateBottomSheetChevron).performClick()
        // Picking "On route" sends status 2 to the server, and the sheet's title then follows.
        row(view(R.id.statesRecyclerView), "On route").performClick()
        eventually("status sent") { serverVan()["vehicle"].asJsonObject["status"].asLong == 2L }
        eventually("sheet shows it") { text(R.id.txtStateName) == "On route" }

        // Stop sets the server's status to 0 and clears the shown state.
        view<View>(R.id.btnStop).performClick()
        eventually("stop sent") { serverVan()["vehicle"].asJsonObject["status"].asLong == 0L }
        eventually("no state shown") { text(R.id.txtStateName) == "Assign a state" }
    }

    @Test
    fun updatesCargoVolumeAndWeight() {
        logIn()
        val volume = view<SeekBar>(R.id.seekBarVolume)
        tap(volume, 0.5f)
        // Progress is a percentage of the 12.0 maximum, so progress 50 gives 6.0.
        val sentVolume = volume.progress / 100.0 * 12.0
        idle()
        // Right after the tap the server still holds the file's 3.5; the new volume is not sent at
        // once.
        assertEquals(3.5, serverVan()["cargo"].asJsonObject["volume"].asDouble, 0.0)
        // After 500 ms of idling, the new value is expected to arrive.
        idle(500)
        eventually("volume sent") { serverVan()["cargo"].asJsonObject["volume"].asDouble == sentVolume }
        eventually("volume shown") { text(R.id.txtEstimatedVolume) == "%.2f / 12.0".format(sentVolume) }

        val weight = view<SeekBar>(R.id.seekBarWeight)
        tap(weight, 0.75f)
        // Progress 75, for example, gives 1125.0 of the 1500.0 maximum.
        val sentWeight = weight.progress / 100.0 * 1500.0
        idle(500)
        eventually("weight sent") { serverVan()["cargo"].asJsonObject["weight"].asDouble == sentWeight }
        eventually("weight shown") { text(R.id.txtEstimatedWeight) == "%.2f / 1500.0".format(sentWeight) }
        // Sending the weight leaves the volume sent earlier unchanged.
        assertEquals(sentVolume, serverVan()["cargo"].asJsonObject["volume"].asDouble, 0.0)
    }

    @Test
    fun choosesADestinationAndNavigatesToIt() {
        // The van is served without a route before login.
        van.remove("route")
        serve()
        logIn()
        view<View>(R.id.txtDestinationSelector).performClick()
        val select = follow(main.get(), SelectPoiActivity::class.java).get()
        // The search text is lower case, and row still finds "Harbor Market" because its match
        // ignores case.
        select.findViewById<EditText>(R.id.edtSearchPoi).setText("harbor")
        row(select.findViewById(R.id.statesRecyclerView), "Harbor Market").performClick()
        returnToMain(select)

        // The chosen place reaches the server as destination id 204.
        eventually("destination sent") { serverVan()["destinationPoi"].asJsonObject["id"].asLong == 204L }
        eventually("destination shown") { text(R.id.txtDestinationSelector) == "Harbor Market" }
        // The button keeps the last place until the new one is read from the database
        var chooser: Intent? = null
        // On each try, clicks the directions button only while it is shown and takes the next
        // started activity, until the wrapped intent's data names the new place.
        eventually("directions offered to it") {
            view<View>(R.id.fabDirections).takeIf { it.isShown }?.performClick()
            chooser = shadowOf(main.get()).nextStartedActivity
            chooser?.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.data.toString().contains("Harbor Market")
        }
        // The click wraps a geo URI in a chooser. The URI carries the place's coordinates as both
        // location and query, with its name in brackets.
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        assertEquals("geo:-34.6175,-58.365?q=-34.6175,-58.365(Harbor Market)",
            chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data.toString())
    }

    @Test
    fun seesTheRouteAndPicksAPoiOfABagRoute() {
        // Without nextSeq, the screen selects a stop itself: the first by name, as asserted below.
        van["route"].asJsonObject.remove("nextSeq")
        serve()
        // The places an earlier session downloaded: the screen reads the selected stop from them once,
        // when the selection is made
        AppProcess.logIn(app)
        // AppProcess.logIn above stores a session, so this worker can download the 5 places before
        // the main screen exists.
        DownloadPoisWorker.schedulePoisDownload()
        eventually("places downloaded") { app.db { poiDao().count() } == 5 }
        // The login through the UI comes after the download, so the screen finds the places
        // already stored.
        logIn()
        assertEquals("POI bag", text(R.id.txtRouteType))
        eventually("first by name selected") { text(R.id.txtPoiInRouteDestination) == "Central Depot" }
        view<View>(R.id.btnSeeRoute).performClick()
        val route = follow(main.get(), RouteActivity::class.java).get()
        assertEquals("Morning route", route.supportActionBar!!.title)
        // Picking a stop in the route list finishes the route screen at once.
        row(route.findViewById(R.id.statesRecyclerView), "Harbor Market").performClick()
        assertTrue(route.isFinishing)

        eventually("picked stop shown") { text(R.id.txtPoiInRouteDestination) == "Harbor Market" }
    }

    @Test
    fun updatesTheOdometerWithAPhoto() {
        // Camera and storage are granted, so the odometer dialog can start the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Registers an activity for the image-capture intent, so a camera app can be resolved.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "Camera" }
        })
        logIn()
        view<View>(R.id.btnEditOdometer).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.photoLayout).performClick()
        // A camera app takes the photo into the file the app made for it
        val camera = shadowOf(main.get()).nextStartedActivityForResult.intent
        // The single file in the pictures directory is the one made for the camera; a 64×32 JPEG
        // is written into it.
        val photos = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        photos.listFiles()!!.single().outputStream().use {
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // Returns RESULT_OK with no data, as a camera would; the photo is already in the file.
        shadowOf(main.get()).receiveResult(camera, Activity.RESULT_OK, null)
        dialog.findViewById<EditText>(R.id.edtOdometer).setText("45300")
        dialog.findViewById<View>(R.id.btnUpdateOdometer).performClick()

        // The new reading and exactly one photo reach the server.
        eventually("odometer sent") { serverVan()["vehicle"].asJsonObject["odometer"].asDouble == 45300.0 }
        assertEquals(1, server.odometerPhotos.size)
        eventually("odometer shown, its edit button back") {
            // Also waits until the edit button is shown and enabled again.
            text(R.id.txtOdometer) == "45,300 km" && view<View>(R.id.btnEditOdometer).let { it.isShown && it.isEnabled }
        }
    }

    @Test
    fun logsOutFromTheMenu() {
        logIn()
        // Waits for the device's notification registration, so log out can be seen to remove it.
        eventually("device registered for notifications") { server.notifications.size == 1 }
        // Log out asks for confirmation; the dialog's positive button confirms it.
        shadowOf(main.get()).clickMenuItem(R.id.action_log_out)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()

        eventually("login screen opened") { shadowOf(main.get()).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(main.get()).nextStartedActivity.component?.className)
        // After log out the app's client is null and the server holds no notification
        // registration.
        assertNull(app.client)
        assertTrue(server.notifications.isEmpty())
    }

    @Test
    fun thePrivacyPolicyOpensInTheBrowser() {
        logIn()
        shadowOf(main.get()).clickMenuItem(R.id.action_privacy_policy)
        val intent = shadowOf(main.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The menu item opens the privacy policy URL from the app's string resources with
        // ACTION_VIEW.
        assertEquals(app.getString(R.string.privacy_policy_url), intent.dataString)
    }
}
