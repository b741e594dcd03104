package info.obvobex.lib.refuels.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import info.obvobex.lib.refuels.R
import info.obvobex.lib.refuels.models.Refuel
import info.obvobex.lib.refuels.models.Vehicle
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = RefuelsTestApp::class)
class RefuelFormActivityTest {

    private val server = MockWebServer()
    private val vehicle = Vehicle(7, "Truck 7", "AB 123 CD", 1, null, "Iveco", "Daily")

    @Before
    fun startServer() {
        server.start()
        RefuelsTestApp.serverUrl = server.url("/").toString()
    }

    @After
    fun stopServer() {
        server.shutdown()
    }

    private fun startForm(): RefuelFormActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), RefuelFormActivity::class.java)
            .putExtra("extra_vehicle", vehicle)
        return Robolectric.buildActivity(RefuelFormActivity::class.java, intent).setup().get()
    }

    // Taps the row, types into the dialog it opens and saves there.
    private fun enter(activity: RefuelFormActivity, rowId: Int, text: String) {
        activity.findViewById<View>(rowId).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag(RefuelFormActivity.DIALOG_TAG) as DialogFragment
        dialog.requireView().findViewById<EditText>(R.id.edtValue).setText(text)
        dialog.requireView().findViewById<Button>(R.id.btnSave).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun saveReturnsTheRefuelEnteredForTheVehicle() {
        server.enqueue(MockResponse().setBody(
            """{"success":true,"data":[{"id":31,"name":"North Station","latitude":-34.6,"longitude":-58.4,"groupId":2,"area":10.0}]}"""))
        val activity = startForm()
        enter(activity, R.id.txtTotal, "52.3")
        enter(activity, R.id.txtLiters, "40.5")
        enter(activity, R.id.txtFuelType, "Diesel")
        enter(activity, R.id.txtOdometer, "120345")
        enter(activity, R.id.txtReceiptId, "R-991")
        enter(activity, R.id.txtNotes, "Full tank ")

        activity.findViewById<EditText>(R.id.edtStationSearch).setText("North")
        activity.findViewById<Button>(R.id.btnSearchStations).performClick()
        val stations = activity.findViewById<ListView>(R.id.lstStations)
        val deadline = System.currentTimeMillis() + 10_000
        while ((stations.adapter?.count ?: 0) == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        stations.performItemClick(stations.adapter.getView(0, null, stations), 0, 0)

        val before = System.currentTimeMillis()
        activity.findViewById<Button>(R.id.btnSave).performClick()

        assertEquals("/api/pois/search?hint=North", server.takeRequest().path)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val refuel = shadowOf(activity).resultIntent.getParcelableExtra<Refuel>("extra_refuel")!!
        val expected = Refuel(
            vehicleId = 7, vehicleName = "Truck 7", licensePlate = "AB 123 CD", total = 52.3, liters = 40.5,
            poiId = 31, gasStationName = "North Station", fuelType = "Diesel", receiptId = "R-991",
            odometer = "120345", notes = "Full tank", timestamp = 0, app = "android-driver"
        )
        assertEquals(expected, refuel.copy(timestamp = 0))
        assertTrue(refuel.timestamp in before..System.currentTimeMillis())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun saveWithoutLitersKeepsTheForm() {
        val activity = startForm()
        enter(activity, R.id.txtTotal, "52.3")

        activity.findViewById<Button>(R.id.btnSave).performClick()

        assertFalse(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
