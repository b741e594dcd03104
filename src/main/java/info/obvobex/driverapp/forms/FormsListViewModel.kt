/*
 * Holds the inspection forms from the DataRepository, saves a filled form on the IO dispatcher,
 * and looks up POIs near a location so the next saved form can be tagged with one. The POI lookup
 * sets currentPoiId, or currentForm and lastLocationForForms, and storeForm reads currentPoiId and
 * then clears all three after it finishes. Each operation runs on its own Main-dispatched scope
 * backed by a Job, so its callback runs on the main thread, and onCleared cancels both jobs.
 */
package info.obvobex.driverapp.forms

import android.app.Application
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.google.android.gms.maps.model.LatLng
import info.obvobex.driverapp.data.AppDb
import info.obvobex.driverapp.data.CompletedForm
import info.obvobex.driverapp.data.DataRepository
import info.obvobex.driverapp.data.HistoryEvent
import info.obvobex.driverapp.data.PoiRepository
import info.obvobex.driverapp.utils.FormsUtils
import info.obvobex.formslib.data.Form
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class FormsListViewModel(application: Application) : AndroidViewModel(application) {
    val inspectionForms: LiveData<List<Form>>

    // storeform task setup
    private val storeFormTask = Job()
    /**
     * Because the scope uses Dispatchers.Main, block receives the saved ID on the main thread, and
     * cancelling storeFormTask cancels any pending save.
     */
    private val storeFormScope: CoroutineScope = CoroutineScope(Dispatchers.Main + storeFormTask)

    // loadPoisForForms task setup
    private val loadPoisTask = Job()
    private val loadPoisScope: CoroutineScope = CoroutineScope(Dispatchers.Main + loadPoisTask)

    // currently selected POI if any
    var currentPoiId: Long? = null

    // the last form and location used to load a list of POIs
    var currentForm: Form? = null
    /**
     * Set together with currentForm, and only when a lookup returns more than one POI.
     */
    var lastLocationForForms: Location? = null

    init {
        val dataRepository = DataRepository.fromContext(getApplication())
        inspectionForms = dataRepository.inspectionForms
    }

    /**
     * Cancelling both jobs stops in-flight saves or lookups from invoking their callbacks after
     * the ViewModel is gone.
     */
    override fun onCleared() {
        storeFormTask.cancel()
        loadPoisTask.cancel()
        super.onCleared()
    }

    fun storeForm(formId: Long, formName: String,
                  responses: String, timestamp: Long,
                  vehicleId: Long?, vehicleDescription: String?,
                  driverId: Long?,
                  block: (Long) -> Unit) {
        var modifiedResponses = responses
        // The POI ID is read before the coroutine starts, so an ID set later does not affect this
        // save.
        currentPoiId?.run {
            modifiedResponses = FormsUtils.addPoiIdToResponse(modifiedResponses, this)
        }

        storeFormScope.launch {
            // run operation in the background
            val completedFormId = withContext(Dispatchers.IO) {
                try {
                    val responseObj = JSONObject(modifiedResponses)
                    // With org.json, putting a null vehicleId removes the "vehicle_id" key instead
                    // of storing a null value.
                    responseObj.put("vehicle_id", vehicleId)

                    val db = AppDb.getInstance(getApplication())
                    val completedFormDao = db.completedFormDao()
                    val historyEventDao = db.historyEventDao()

                    val submitted = System.currentTimeMillis()
                    // The history event is inserted first so that its returned ID can be stored on
                    // the completed form as historyEventId.
                    val historyEventId = historyEventDao.insert(HistoryEvent(
                            timestamp = submitted,
                            type = HistoryEvent.TYPE_INSPECTION_FORM_FILLED,
                            title = formName,
                            extras = vehicleDescription
                    ))
                    return@withContext completedFormDao.insert(CompletedForm(
                            surveyId = formId,
                            name = formName,
                            timestamp = timestamp,
                            jsonResponses = responseObj.toString(),
                            type = 1,
                            vehicleId = vehicleId,
                            driverId = driverId,
                            historyEventId = historyEventId
                    ))
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                }
                // This is reached only after a JSONException, so block receives -1 when the
                // responses string is not a valid JSON object.
                return@withContext -1L;
            }

            // return the result on the main thread
            block(completedFormId)

            // we're finished with the previously selected POI & form data now
            currentPoiId = null
            // This clearing also runs when the save failed with -1, so the POI selection is lost
            // in either case.
            currentForm = null
            lastLocationForForms = null
        }
    }

    /**
     * Asynchronously loads a list of POIs for a form
     */
    fun loadPoisContainingLocation(form: Form, location: Location, block: (List<PoiListItem>) -> Unit) {
        loadPoisScope.launch {
            // run operation in the background
            val pois = withContext(Dispatchers.IO) {
                val latLng = LatLng(location.latitude, location.longitude)
                val repo = PoiRepository(getApplication())
                return@withContext repo.retrievePoisNearLocation(latLng)
            }

            // if there's exactly one result, store the POI ID so it's added to the response
            if (pois.size == 1) {
                // A single nearby POI is picked automatically, and its serverId goes into the next
                // storeForm call.
                currentPoiId = pois.first().poi.serverId
            } else if (pois.size > 1) {
                // With several matches, the form and location are kept so that a POI can be chosen
                // later, while zero matches change no state.
                currentForm = form
                lastLocationForForms = location
            }

            // The callback receives the full list, even an empty one, after the state above has
            // been updated.
            block(pois)
        }
    }
}
