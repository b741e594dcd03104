package info.obvobex.driverapp

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import info.obvobex.driverapp.AppProcess.eventually
import info.obvobex.driverapp.app.App
import info.obvobex.driverapp.data.AppDb
import info.obvobex.driverapp.data.HistoryEvent
import info.obvobex.driverapp.eventslist.EventsListActivity
import info.obvobex.driverapp.main.MainActivity
import info.obvobex.lib.refuels.ui.EntryActivity
import info.obvobex.lib.refuels.ui.RefuelFormActivity
import info.obvobex.server.FleetServer
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Issue 13, jobs 10 and 11: a refuel recorded from the main screen, then found in the history of events. */
@RunWith(RobolectricTestRunner::class)
class RefuelsTest {
    /**
     * Created per test instance and stopped in tearDown; it records in server.refuels what the app
     * uploads.
     */
    private val server = FleetServer().start()

    @After
    fun tearDown() = server.stop()

    /**
     * Depth-first over the view tree: a hidden view gives nothing for its whole subtree, and a
     * TextView, Button and EditText included, gives its text. For example, a visible row holding a
     * title and a gone subtitle yields only the title.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> listOf()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }

    // Taps the form's row, types into the dialog it opens and saves there
    private fun enter(form: RefuelFormActivity, rowId: Int, text: String) {
        form.findViewById<View>(rowId).performClick()
        // The dialog fragment is added by a posted transaction, so the looper runs before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = form.supportFragmentManager.findFragmentByTag(RefuelFormActivity.DIALOG_TAG) as DialogFragment
        dialog.requireView().findViewById<EditText>(R.id.edtValue).setText(text)
        dialog.requireView().findViewById<Button>(R.id.btnSave).performClick()
        // Lets the dialog's save reach the form and the dialog close before the next field is
        // entered.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aRefuelIsStoredUploadedListedInHistoryAndOpened() {
        // Credentials set as a login would leave them, so the main screen can talk to the server
        // without a login here.
        val app: App = AppProcess.start(server).apply { client = "demo"; user = "dana"; password = "dana123" }
        // One day back, so this event falls under yesterday's heading in the history list.
        val yesterday = System.currentTimeMillis() - 86_400_000
        runBlocking(Dispatchers.IO) {
            // Inserted on an IO thread, since Room refuses queries on the main thread; it must
            // show in history next to the refuel.
            AppDb.getInstance(app).historyEventDao().insert(HistoryEvent(yesterday, HistoryEvent.TYPE_INSPECTION_FORM_FILLED, "Daily vehicle inspection", 0))
        }
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        eventually("vehicle shown") { main.findViewById<TextView>(R.id.txtDescription).text.toString() == "Van 1" }

        // The recorded intent is kept, because receiveResult below needs it as the request the
        // result answers.
        main.findViewById<View>(R.id.refuelLayout).performClick()
        val started = shadowOf(main).nextStartedActivity
        val form = Robolectric.buildActivity(RefuelFormActivity::class.java, started).setup().get()
        enter(form, R.id.txtTotal, "80")
        form.findViewById<Button>(R.id.btnSave).performClick()
        // A save with only a total is refused, and the form stays open.
        assertFalse("saved without liters", form.isFinishing)
        enter(form, R.id.txtLiters, "40.5")
        enter(form, R.id.txtOdometer, "45300")
        form.findViewById<EditText>(R.id.edtStationSearch).setText("Libertador")
        form.findViewById<Button>(R.id.btnSearchStations).performClick()
        val stations = form.findViewById<ListView>(R.id.lstStations)
        // The station search runs off the main thread; this text must match exactly one station.
        eventually("station found") { (stations.adapter?.count ?: 0) == 1 }
        stations.performItemClick(null, 0, 0)
        form.findViewById<Button>(R.id.btnSave).performClick()
        assertTrue(form.isFinishing)
        // Activities built one by one get no results from each other, so the form's result code
        // and intent are handed to the main screen here.
        shadowOf(main).receiveResult(started, shadowOf(form).resultCode, shadowOf(form).resultIntent)

        // The snackbar is found through texts over the whole window.
        eventually("stored snackbar") { "Refuel stored" in texts(main.window.decorView) }
        // The upload happens in the background after the refuel is stored.
        eventually("refuel sent") { server.refuels.size == 1 }
        val sent = server.refuels.single()
        assertEquals(101L, sent["vehicle_id"].asLong)
        assertEquals(205L, sent["poi_id"].asLong)
        assertEquals(80.0, sent["total"].asDouble, 0.0)
        assertEquals(40.5, sent["liters"].asDouble, 0.0)
        // The odometer goes out as a string, while total and liters go out as numbers.
        assertEquals("45300", sent["odometer"].asString)

        // History: the week's events under their days, the refuel marked sent
        shadowOf(main).clickMenuItem(R.id.action_history)
        val events = Robolectric.buildActivity(EventsListActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = events.findViewById<RecyclerView>(R.id.statesRecyclerView)
        // Formatted in the default locale, which the app's headings must also use for the strings
        // to compare equal.
        val day = SimpleDateFormat("EEE dd, MMM yyyy", Locale.getDefault())
        // No Upload pending text means the refuel's event is shown as sent.
        eventually("events under their days, refuel sent") {
            texts(list).containsAll(listOf(day.format(System.currentTimeMillis()), "Refuel", "Fuel Station Libertador • 40.5 L",
                day.format(yesterday), "Daily vehicle inspection")) && "Upload pending" !in texts(list)
        }

        (0 until list.childCount).map { list.getChildAt(it) }.single { "Fuel Station Libertador • 40.5 L" in texts(it) }.performClick()
        // The entry may start from a posted task, so it is polled for.
        eventually("refuel entry opened") { shadowOf(events).peekNextStartedActivity() != null }
        val entry = Robolectric.buildActivity(EntryActivity::class.java, shadowOf(events).nextStartedActivity).setup().get()
        // The entry screen shows the refuel's vehicle, station, liters and odometer.
        assertTrue(texts(entry.window.decorView).containsAll(listOf("Vehicle: Van 1 (AB 123 CD)",
            "Gas station: Fuel Station Libertador", "Liters: 40.5", "Odometer: 45300")))
    }
}
