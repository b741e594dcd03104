package info.obvobex.lib.refuels.ui

import android.content.Intent
import android.widget.TextView
import info.obvobex.lib.refuels.R
import info.obvobex.lib.refuels.models.Refuel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = RefuelsTestApp::class)
class EntryActivityTest {

    @Test
    fun showsTheStoredRefuel() {
        val refuel = Refuel(
            vehicleId = 7, vehicleName = "Truck 7", licensePlate = "AB 123 CD", total = 52.3, liters = 40.0,
            poiId = 31, gasStationName = "North Station", fuelType = "Diesel", receiptId = "R-991",
            odometer = "120345", notes = "Full tank", timestamp = 1700000000000, app = "android-driver"
        )
        val intent = Intent(RuntimeEnvironment.getApplication(), EntryActivity::class.java).putExtra("extra_refuel", refuel)
        val activity = Robolectric.buildActivity(EntryActivity::class.java, intent).setup().get()

        assertEquals("Vehicle: Truck 7 (AB 123 CD)", activity.findViewById<TextView>(R.id.txtVehicle).text.toString())
        assertEquals("Gas station: North Station", activity.findViewById<TextView>(R.id.txtGasStation).text.toString())
        assertEquals("Liters: 40", activity.findViewById<TextView>(R.id.txtLiters).text.toString())
        assertEquals("Odometer: 120345", activity.findViewById<TextView>(R.id.txtOdometer).text.toString())
    }
}
