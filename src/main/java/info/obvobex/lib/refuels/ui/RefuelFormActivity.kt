/*
 * Collects the fields of a refuel in member variables. Each field is filled by a dialog opened by
 * tapping its row, and the gas station comes from a server search list. Save builds a Refuel from
 * these values and the vehicle from the intent, returns it as the activity result and finishes;
 * nothing is stored or sent here. The station search runs in a coroutine scope that is cancelled
 * in onDestroy.
 */
package info.obvobex.lib.refuels.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import info.obvobex.lib.auth.AuthApiClient
import info.obvobex.lib.pois.network.ApiPoi
import info.obvobex.lib.refuels.R
import info.obvobex.lib.refuels.api.RefuelsApi
import info.obvobex.lib.refuels.dialogs.CustomDialog
import info.obvobex.lib.refuels.dialogs.FormDialog
import info.obvobex.lib.refuels.models.Refuel
import info.obvobex.lib.refuels.models.Vehicle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Records a refuel of the vehicle given as [EXTRA_VEHICLE] and returns it with RESULT_OK as
 * [EXTRA_REFUEL]. Each value is entered in a refuels dialog opened from its row; the gas station
 * is picked from a search on the server.
 */
class RefuelFormActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_VEHICLE = "extra_vehicle"
        const val EXTRA_REFUEL = "extra_refuel"
        const val DIALOG_TAG = "refuel_value_dialog"
    }

    private lateinit var vehicle: Vehicle
    /**
     * total and liters stay null until a parseable number is entered, and save refuses to finish
     * while either is null.
     */
    private var total: Double? = null
    private var liters: Double? = null
    private var fuelType = ""
    private var odometer = ""
    private var receiptId = ""
    private var notes = ""
    /**
     * These stay 0 and empty when no station is picked, and save passes them on as they are.
     */
    private var poiId = 0L
    private var gasStationName = ""
    /**
     * Holds the last search's results. List positions index into this list, so it is replaced
     * before the adapter is.
     */
    private var stations: List<ApiPoi> = listOf()

    // Station searches run here, and end with the screen.
    private val searchTask = Job()
    /**
     * The main dispatcher lets results go straight into the list view. The job parents every
     * search, so cancelling it stops them all.
     */
    private val searchScope = CoroutineScope(Dispatchers.Main + searchTask)

    // Null when the application hands out no server session; the search then finds nothing.
    private val refuelsApi: RefuelsApi? by lazy {
        (application as? AuthApiClient)?.let { RefuelsApi(it.httpClient, it.sessionData) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refuel_form)
        vehicle = intent.getParcelableExtra(EXTRA_VEHICLE)!!

        // Only total shows a currency in its dialog.
        askNumber(R.id.txtTotal, R.string.refuels_total, true) { total = it }
        askNumber(R.id.txtLiters, R.string.refuels_liters, false) { liters = it }
        askText(R.id.txtFuelType, R.string.refuels_fuel_type, InputType.TYPE_CLASS_TEXT, { fuelType }) { fuelType = it }
        askText(R.id.txtOdometer, R.string.refuels_odometer, InputType.TYPE_CLASS_NUMBER, { odometer }) { odometer = it }
        askText(R.id.txtReceiptId, R.string.refuels_receipt_id, InputType.TYPE_CLASS_TEXT, { receiptId }) { receiptId = it }
        askText(
            R.id.txtNotes, R.string.refuels_notes_hint,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
            { notes }) { notes = it }

        val stationList = findViewById<ListView>(R.id.lstStations)
        findViewById<Button>(R.id.btnSearchStations).setOnClickListener {
            val hint = findViewById<EditText>(R.id.edtStationSearch).text.toString().trim()
            // Each tap starts a new search without cancelling one still running, so whichever
            // finishes last sets the list.
            searchScope.launch {
                stations = withContext(Dispatchers.IO) { refuelsApi?.searchPoisByName(hint) ?: listOf() }
                stationList.adapter = ArrayAdapter(
                    this@RefuelFormActivity, android.R.layout.simple_list_item_1, stations.map { it.name })
                // An empty result, including the no-session case, only shows a toast; an earlier
                // station pick is kept.
                if (stations.isEmpty()) {
                    Toast.makeText(this@RefuelFormActivity, R.string.refuels_no_stations, Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Picking a row copies the station's id and name; picking another overwrites them.
        stationList.setOnItemClickListener { _, _, position, _ ->
            poiId = stations[position].id
            gasStationName = stations[position].name
            showValue(R.id.txtGasStation, R.string.refuels_gas_station, gasStationName)
        }

        findViewById<Button>(R.id.btnSave).setOnClickListener { save() }
    }

    override fun onDestroy() {
        // Cancels any search in flight so it does not touch the views of a destroyed screen.
        searchTask.cancel()
        super.onDestroy()
    }

    private fun save() {
        // Local copies let the null checks smart-cast the mutable properties.
        val total = total
        val liters = liters
        // For example, total 50.0 with liters never entered shows the toast and keeps the screen
        // open.
        if (total == null || liters == null) {
            Toast.makeText(this, R.string.refuels_total_and_liters_needed, Toast.LENGTH_SHORT).show()
            return
        }
        // The vehicle's description becomes vehicleName. id stays 0, so Room generates one on
        // insert, and eventId keeps its default of 0.
        val refuel = Refuel(
            vehicleId = vehicle.id,
            vehicleName = vehicle.description,
            licensePlate = vehicle.licensePlate,
            total = total,
            liters = liters,
            poiId = poiId,
            gasStationName = gasStationName,
            fuelType = fuelType,
            receiptId = receiptId,
            odometer = odometer,
            notes = notes,
            timestamp = System.currentTimeMillis(),
            app = "android-driver"
        )
        // The refuel travels as a Parcelable extra, and the caller receives it in its activity
        // result.
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_REFUEL, refuel))
        finish()
    }

    /** The row [viewId] opens a FormDialog; a number entered there goes to [onValue]. */
    private fun askNumber(viewId: Int, label: Int, showCurrency: Boolean, onValue: (Double) -> Unit) {
        // A value that does not parse as a Double, such as "12,5", is dropped, and neither the
        // field nor the row changes.
        findViewById<TextView>(viewId).setOnClickListener {
            val dialog = FormDialog.newInstance(getString(label), showCurrency)
            dialog.setCallbackListener(object : FormDialog.FormDialogCallbacks {
                override fun onFinishEdit(value: String) {
                    value.toDoubleOrNull()?.let {
                        onValue(it)
                        // The row shows the text as typed, such as "40.50", while the field holds
                        // 40.5.
                        showValue(viewId, label, value)
                    }
                }
            })
            dialog.show(supportFragmentManager, DIALOG_TAG)
        }
    }

    /** The row [viewId] opens a CustomDialog holding [current]; the text saved goes to [onValue]. */
    private fun askText(viewId: Int, label: Int, inputType: Int, current: () -> String, onValue: (String) -> Unit) {
        findViewById<TextView>(viewId).setOnClickListener {
            // The dialog opens with the current value from the getter, so editing starts from what
            // was last saved.
            val dialog = CustomDialog.newInstance(current(), getString(label), inputType)
            dialog.setNotesCallbackListener(object : CustomDialog.NotesDialogCallbacks {
                override fun onFinishEdit(value: String) {
                    onValue(value)
                    showValue(viewId, label, value)
                }
            })
            dialog.show(supportFragmentManager, DIALOG_TAG)
        }
    }

    private fun showValue(viewId: Int, label: Int, value: String) {
        findViewById<TextView>(viewId).text = getString(R.string.refuels_field_value, getString(label), value)
    }
}
