/*
 * Drives the app under Robolectric against a FleetServer: the new-job screen's place picker, the
 * place editor it opens and the group screen the editor opens. It checks what reaches the local
 * database and the server. Each test logs in and waits until the scheduled POI download has stored
 * five places. Robolectric only records the activities a screen starts, so the test builds each
 * one from the recorded intent and hands its result back by hand. The remaining tests pause,
 * recreate or close a screen mid-work and expect no location listener left and no crash.
 */
package info.obvobex.lib.pois

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import info.obvobex.driverapp.AppProcess
import info.obvobex.driverapp.AppProcess.crashesOf
import info.obvobex.driverapp.AppProcess.db
import info.obvobex.driverapp.AppProcess.eventually
import info.obvobex.driverapp.R
import info.obvobex.driverapp.app.App
import info.obvobex.driverapp.data.HistoryEvent
import info.obvobex.driverapp.services.DownloadPoisWorker
import info.obvobex.formslib.wizard.idle
import info.obvobex.lib.jobs.NewJobActivity
import info.obvobex.lib.pois.data.SyncStatus
import info.obvobex.lib.pois.ui.CreateOrEditPoiActivity
import info.obvobex.lib.pois.ui.CreateOrEditPoiViewModel
import info.obvobex.lib.pois.ui.SearchPoiGroupActivity
import info.obvobex.lib.pois.ui.SelectPoiFragment
import info.obvobex.server.FleetServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The place picker of a new job and the place editor it opens, against the fleet server's stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class PoisTest {
    /**
     * JUnit builds a new PoisTest for each test method, so each test gets its own server. It is
     * started at construction so setUp can pass it to AppProcess.start, and tearDown stops it.
     */
    private val server = FleetServer().start()
    private lateinit var app: App

    @Before
    fun setUp() {
        app = AppProcess.start(server)
        AppProcess.logIn(app)
        // Both location permissions are held before any screen opens, so permission checks in the
        // screens under test pass without a prompt.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // As the main screen does
        DownloadPoisWorker.schedulePoisDownload()
        // Polls until five places are in the local database. The "grocer" search in the first test
        // relies on these downloaded places.
        eventually("POIs downloaded") { app.db { poiDao().count() } == 5 }
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun aPoiIsPickedBySearchAndANewPoiAndGroupReachTheServer() {
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be clicked.
        val newJob = Robolectric.buildActivity(NewJobActivity::class.java, Intent(app, NewJobActivity::class.java)).setup().get()

        // Search a place by name and pick it
        newJob.findViewById<View>(R.id.selectPoiLayout).performClick()
        idle()
        // The picker is found by the tag the new-job screen adds it under. It is looked up again
        // after the second open further down.
        var picker = newJob.supportFragmentManager.findFragmentByTag("select_poi_fragment") as SelectPoiFragment
        val search = picker.requireView().findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView
        // Passing false only changes the query text without submitting it, so the results list
        // must react to the text itself.
        search.setQuery("grocer", false)
        idle(500)
        val results = picker.requireView().findViewById<RecyclerView>(R.id.searchResultsRecyclerView)
        // Waits until the first row is bound, then requires exactly one match among the downloaded
        // places.
        eventually("one place found") { results.findViewHolderForAdapterPosition(0) != null }
        assertEquals(1, results.adapter!!.itemCount)
        results.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        // The chosen place's name must appear in the new-job screen's place row.
        assertEquals("Green Grocer", newJob.findViewById<View>(R.id.poiLayout).findViewById<TextView>(R.id.txtName).text.toString())

        // Create a place: a circle on the map, a name and a new group
        newJob.findViewById<View>(R.id.selectPoiLayout).performClick()
        idle()
        picker = newJob.supportFragmentManager.findFragmentByTag("select_poi_fragment") as SelectPoiFragment
        picker.requireView().findViewById<View>(R.id.createPoiFAB).performClick()
        idle()
        // The editor is not launched by Robolectric. Its intent comes from the new-job screen's
        // record of started activities, and the editor is built from that intent.
        val editorIntent = shadowOf(newJob).nextStartedActivityForResult.intent
        val editor = Robolectric.buildActivity(CreateOrEditPoiActivity::class.java, editorIntent).setup().get()
        lateinit var map: GoogleMap
        (editor.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        idle()
        // This single tap is the only shape input. The place later checked on the server has y
        // -34.61 and x -58.44, and the stored place has a 30 m radius the test never set.
        map.performMapClick(LatLng(-34.6100, -58.4400))
        editor.findViewById<View>(R.id.action_next).performClick()
        idle()
        editor.findViewById<EditText>(R.id.edtRefPointName).setText("Corner Bakery")
        // The group row appears after the name is typed, but not synchronously, so the test polls
        // before pressing its button.
        eventually("group row shown") { editor.findViewById<View>(R.id.groupLayout).visibility == View.VISIBLE }
        editor.findViewById<View>(R.id.btnAssignGeofenceGroup).performClick()
        val groupRequest = shadowOf(editor).nextStartedActivityForResult.intent
        val groups = Robolectric.buildActivity(SearchPoiGroupActivity::class.java, groupRequest).setup().get()
        groups.findViewById<View>(R.id.createPoiGroupFAB).performClick()
        // The new-group dialog is taken as the latest one shown. Its second colour is clicked so a
        // colour is set, and that colour must later match the server's copy.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.edtPoiGroupName)!!.setText("Bakeries")
        dialog.findViewById<RadioGroup>(R.id.rgPoiGroupColors)!!.getChildAt(1).performClick()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming the dialog finishes the group screen. Its result code and intent are then
        // delivered to the editor as the reply to the recorded request.
        eventually("group chosen") { groups.isFinishing }
        shadowOf(editor).receiveResult(groupRequest, shadowOf(groups).resultCode, shadowOf(groups).resultIntent)
        idle()
        assertEquals("Bakeries", editor.findViewById<TextView>(R.id.txtGeofenceGroup).text.toString())
        editor.findViewById<View>(R.id.btnSaveRefPoint).performClick()
        eventually("place saved") { editor.isFinishing }

        // Stored with their history events, then sent
        val group = app.db { poiGroupDao().getPoiGroups() }.single { it.name == "Bakeries" }
        // The place is found by a LIKE pattern on its name, and exactly one must match. It must
        // point at the new group's local id.
        val poi = app.db { poiDao().getPoisByHint("%Corner Bakery%") }.single()
        assertEquals(group.localId, poi.localGroupId)
        assertEquals(30.0, poi.radius, 0.0)
        // Each creation leaves one history event. Sorting by type fixes the order, so the expected
        // list follows the constants' numeric order.
        assertEquals(listOf(HistoryEvent.TYPE_CREATE_POI, HistoryEvent.TYPE_CREATE_POI_GROUP),
            app.db { query("SELECT type FROM history_events ORDER BY type", null).use { c -> List(c.count) { c.moveToNext(); c.getInt(0) } } })
        // No further user action is taken, so both creations must be sent on their own. The
        // group's colour must reach the server as it was stored locally.
        eventually("group created on the server") { server.createdGroups.any { it["name"].asString == "Bakeries" && it["color"].asString == group.color } }
        eventually("place created on the server") { server.createdPois.any { it["name"].asString == "Corner Bakery" } }
        // single() also proves the place was sent only once.
        val created = server.createdPois.single()
        // The server's y carries the tapped latitude and its x the longitude.
        assertEquals(-34.61, created["y"].asDouble, 1e-6)
        assertEquals(-58.44, created["x"].asDouble, 1e-6)
        // The local rows must end up SYNCED, checked by local id for the group.
        eventually("both marked synced") {
            app.db { poiDao().getPoisByHint("%Corner Bakery%").single().status == SyncStatus.SYNCED && poiGroupDao().getPoiGroupByLocalId(group.localId)?.status == SyncStatus.SYNCED }
        }
    }

    @Test
    fun aPausedPickerStartsNoLocationUpdatesLater() {
        // A last known GPS fix is set so a location is available as soon as the picker opens.
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = -34.61; longitude = -58.44 })
        val newJob = Robolectric.buildActivity(NewJobActivity::class.java, Intent(app, NewJobActivity::class.java)).setup()
        newJob.get().findViewById<View>(R.id.selectPoiLayout).performClick()
        idle()
        // The screen is paused right after the picker opens. idle(30_000) lets any delayed work
        // run, and afterwards no location listener may remain registered.
        newJob.pause()
        idle(30_000)
        assertEquals(0, locations.locationUpdateListeners.size)
    }

    @Test
    fun aSearchTypedJustBeforeTheScreenTurnsIsDropped() {
        // crashesOf returns a list of Throwables raised while the block runs, and the test
        // requires it to be empty.
        val crashes = crashesOf {
            val newJob = Robolectric.buildActivity(NewJobActivity::class.java, Intent(app, NewJobActivity::class.java)).setup()
            newJob.get().findViewById<View>(R.id.selectPoiLayout).performClick()
            idle()
            val picker = newJob.get().supportFragmentManager.findFragmentByTag("select_poi_fragment") as SelectPoiFragment
            (picker.requireView().findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView).setQuery("grocer", false)
            // The activity is recreated while the typed search has just been set, and idle(1000)
            // lets that search's work run out after the recreation.
            newJob.recreate()
            idle(1000)
        }
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun pressingPolygonAgainKeepsEachCornerOnce() {
        val editor = Robolectric.buildActivity(CreateOrEditPoiActivity::class.java, Intent(app, CreateOrEditPoiActivity::class.java)).setup().get()
        lateinit var map: GoogleMap
        (editor.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        idle()
        editor.findViewById<View>(R.id.btnPolygonal).performClick()
        // Three corners are tapped in polygon mode and the polygon button is pressed again.
        // Dragging the first marker afterwards must still leave exactly three points.
        listOf(LatLng(-34.60, -58.44), LatLng(-34.60, -58.43), LatLng(-34.61, -58.43)).forEach { map.performMapClick(it) }
        editor.findViewById<View>(R.id.btnPolygonal).performClick()
        map.performMarkerDrag(map.markers[0], LatLng(-34.59, -58.44))
        // ViewModelProvider(editor) returns the editor's existing view model, so this reads the
        // points the taps produced.
        assertEquals(3, ViewModelProvider(editor).get(CreateOrEditPoiViewModel::class.java).points.size)
    }

    @Test
    fun theSaveSheetClosedAtOnceLeavesNoLateGroupLookup() {
        val crashes = crashesOf {
            val editor = Robolectric.buildActivity(CreateOrEditPoiActivity::class.java, Intent(app, CreateOrEditPoiActivity::class.java)).setup().get()
            idle()
            // The save sheet is opened and shown by running the pending transactions, then closed
            // at once with back. The idles around the sleep run whatever the group lookup posts
            // back to the main thread.
            editor.findViewById<View>(R.id.action_next).performClick()
            editor.supportFragmentManager.executePendingTransactions()
            editor.onBackPressed()
            idle()
            Thread.sleep(200) // the group lookup's trip off the main thread
            idle()
        }
        assertEquals(listOf<Throwable>(), crashes)
    }
}
