/*
 * Displays a Refuel passed in the intent under RefuelFormActivity.EXTRA_REFUEL as labelled lines,
 * one TextView per field, with no editing.
 */
package info.obvobex.lib.refuels.ui

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import info.obvobex.lib.refuels.R
import info.obvobex.lib.refuels.models.Refuel
import java.text.DateFormat
import java.text.DecimalFormat
import java.util.Date

/**
 * Shows a stored refuel, given as "extra_refuel", read-only.
 */
class EntryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_entry)
        // The extra is asserted present, so starting this screen without a refuel throws here.
        val refuel = intent.getParcelableExtra<Refuel>(RefuelFormActivity.EXTRA_REFUEL)!!
        // "#.##" shows at most two decimals and drops trailing zeros, so 45.5 shows as 45.5 and
        // 40.0 as 40.
        val decimalFormat = DecimalFormat("#.##")

        showValue(R.id.txtVehicle, R.string.refuels_vehicle, "${refuel.vehicleName} (${refuel.licensePlate})")
        // timestamp is milliseconds since the epoch, formatted in the device's default locale and
        // time zone.
        showValue(R.id.txtDate, R.string.refuels_date, DateFormat.getDateTimeInstance().format(Date(refuel.timestamp)))
        showValue(R.id.txtGasStation, R.string.refuels_gas_station, refuel.gasStationName)
        showValue(R.id.txtTotal, R.string.refuels_total, decimalFormat.format(refuel.total))
        showValue(R.id.txtLiters, R.string.refuels_liters, decimalFormat.format(refuel.liters))
        showValue(R.id.txtFuelType, R.string.refuels_fuel_type, refuel.fuelType)
        showValue(R.id.txtOdometer, R.string.refuels_odometer, refuel.odometer)
        showValue(R.id.txtReceiptId, R.string.refuels_receipt_id, refuel.receiptId)
        showValue(R.id.txtNotes, R.string.refuels_notes_hint, refuel.notes)
    }

    private fun showValue(viewId: Int, label: Int, value: String) {
        // Each line is the refuels_field_value string filled with the label and the value.
        findViewById<TextView>(viewId).text = getString(R.string.refuels_field_value, getString(label), value)
    }
}
