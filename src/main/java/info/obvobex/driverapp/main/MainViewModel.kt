/*
 * Backs the main screen by passing the repository's vehicle, driver, cargo, route, state and job
 * LiveData through to the UI, and by adding flags for progress indicators, snackbars, dialogs and
 * banners. User actions start coroutines on the main dispatcher that call the repository's suspend
 * methods. Each of these coroutines shows a progress flag while it runs and raises an error flag
 * when the call returns false or throws; the UI later clears that flag through the matching reset
 * method. Cargo slider changes pass through a Handler delay before they are sent, and the last
 * cargo or destination update and the last status update are kept so they can be retried. Refuels
 * are written to the database together with a history event on the IO dispatcher and are then
 * queued for upload.
 */
package info.obvobex.driverapp.main

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.onesignal.OneSignal
import info.obvobex.driverapp.R
import info.obvobex.driverapp.app.App
import info.obvobex.driverapp.data.AppDb
import info.obvobex.driverapp.data.DataRepository
import info.obvobex.driverapp.data.HistoryEvent
import info.obvobex.driverapp.data.JobsCount
import info.obvobex.driverapp.data.StsaPrefsRepository
import info.obvobex.driverapp.models.Cargo
import info.obvobex.driverapp.models.DestinationPoi
import info.obvobex.driverapp.models.Driver
import info.obvobex.driverapp.models.Permissions
import info.obvobex.driverapp.models.Route
import info.obvobex.driverapp.models.State
import info.obvobex.driverapp.models.Vehicle
import info.obvobex.driverapp.services.RefuelsUploadWorker
import info.obvobex.lib.refuels.models.Refuel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.DecimalFormat

class MainViewModel(application: Application): AndroidViewModel(application) {
    /**
     * The cast requires the Application to be an App and throws otherwise. The repository is built
     * from the App's api, the DAOs from AppDb.getInstance, the private SharedPreferences named
     * after the package and a StsaPrefsRepository for the current server.
     */
    val repository = with(application as App) {
        val db = AppDb.getInstance(this)
        DataRepository(api, db.formDao(), db.statesDao(), db.jobsDao(), db.jobStatusesDao(), db.jobTypeDao(), db.historyEventDao(),
            getSharedPreferences(packageName, Context.MODE_PRIVATE), StsaPrefsRepository(this, getServer()))
    }

    /**
     * Handler() with no argument binds to the Looper of the thread that constructs the view model,
     * so the delayed cargo updates run on that thread.
     */
    private val handler = Handler()
    /**
     * An identity object used only as the callback token, so removeCallbacksAndMessages(token)
     * removes just the pending cargo update and nothing else on the Handler.
     */
    private val token = Any()
    /**
     * This scope runs the refresh, cargo, destination, odometer and status updates; each scope has
     * its own Job so that onCleared can cancel it.
     */
    private val viewModelJob = Job()
    private val vehicleUpdateUiScope = CoroutineScope(Dispatchers.Main + viewModelJob)
    /**
     * Storing a refuel, loading the state list and loading a single state each get a separate Job
     * and scope on Dispatchers.Main, and each moves its blocking work to IO inside the coroutine.
     */
    private val storeRefuelTask = Job()
    private val storeRefuelScope = CoroutineScope(Dispatchers.Main + storeRefuelTask)
    private val loadStatesTask = Job()
    private val loadStatesScope = CoroutineScope(Dispatchers.Main + loadStatesTask)
    private val loadSingleStateTask = Job()
    private val loadSingleStateScope = CoroutineScope(Dispatchers.Main + loadSingleStateTask)

    /**
     * The cargo methods read vehicle and cargo through .value, which may still be null; in that
     * case they do nothing or hide the card.
     */
    val vehicle: LiveData<Vehicle?> = repository.vehicleLD
    val driver: LiveData<Driver?> = repository.driverLD
    val cargo: LiveData<Cargo?> = repository.cargoLD
    val destinationPoi: LiveData<DestinationPoi?> = repository.destinationPoiLD
    val permissions: LiveData<Permissions?> = repository.permissionsLD
    val route: LiveData<Route?> = repository.routeLD
    val selectedPoiInRoute: LiveData<Long?> = repository.selectedPoiInRouteLD
    val currentStateStartTime: LiveData<Long?> = repository.currentStateStartTimeLD
    val inspectionFormsCount: LiveData<Int> = repository.inspectionFormsCount
    val states: LiveData<List<State>> = repository.states
    val jobsCount: LiveData<JobsCount> = repository.jobsCount
    /**
     * Text shown beside each slider. populateCargo and every slider move both write it.
     */
    private val _volumeProgressStr = MutableLiveData<String?>()
    private val _weightProgressStr = MutableLiveData<String?>()

    private val _swipeRefreshProgressVisibility = MutableLiveData<Boolean>()
    private val _statusProgressVisibility = MutableLiveData<Boolean>()

    private val _updateProgressVisible = MutableLiveData<Boolean>()
    private val _showUpdateErrorSnackbar = MutableLiveData<Boolean>()
    private val _showStateUpdateErrorSnackbar = MutableLiveData<Boolean>()

    private val _odometerUpdateProgressVisible = MutableLiveData<Boolean>()
    private val _showOdometerErrorDialog = MutableLiveData<Boolean>()

    private val _showNewVehicleBanner = MutableLiveData<Boolean>()

    private val _showRefuelSuccessSnackbar = MutableLiveData<Boolean>()
    private val _showCargoCard = MutableLiveData<Boolean>()

    val volumeProgressStr: LiveData<String?> get() = _volumeProgressStr
    val weightProgressStr: LiveData<String?> get() = _weightProgressStr
    val swipeRefreshProgressVisible: LiveData<Boolean> get() = _swipeRefreshProgressVisibility
    val statusProgressVisibility: LiveData<Boolean> get() = _statusProgressVisibility
    val odometerUpdateProgressVisible: LiveData<Boolean> get() = _odometerUpdateProgressVisible
    val updateProgressVisible: LiveData<Boolean> get() = _updateProgressVisible
    val showUpdateErrorSnackbar: LiveData<Boolean> get() = _showUpdateErrorSnackbar
    val showStateUpdateErrorSnackbar: LiveData<Boolean> get() = _showStateUpdateErrorSnackbar
    val showOdometerErrorDialog: LiveData<Boolean> get() = _showOdometerErrorDialog

    /**
     * Slider positions as a percentage of capacity; only populateCargo sets them.
     */
    private val _volumeProgress = MutableLiveData<Double?>()
    private val _weightProgress = MutableLiveData<Double?>()

    val volumeProgress: LiveData<Double?> get() = _volumeProgress
    val weightProgress: LiveData<Double?> get() = _weightProgress

    val showNewVehicleBanner: LiveData<Boolean> get() = _showNewVehicleBanner
    val showRefuelSuccessSnackbar: LiveData<Boolean> get() = _showRefuelSuccessSnackbar
    val showCargoCard: LiveData<Boolean> get() = _showCargoCard

    /**
     * loadState sets this from the database, and it may be null.
     */
    val currentState = MutableLiveData<State?>()
    val showJobsCard = repository.jobsPermission

    fun refreshData() {
        launchVehicleLoad {
            repository.refreshJobs()
            val vehicleUpdated = repository.refreshAll()
            // A null form count counts as zero, so no banner is shown.
            if (vehicleUpdated && (inspectionFormsCount.value ?: 0) > 0) {
                _showNewVehicleBanner.value = true
            }
        }
    }

    /**
     * The card is shown when either capacity is positive. A missing vehicle gives null capacities
     * and hides the card, while the text and progress for a null capacity keep their earlier
     * values.
     */
    fun populateCargo() {
        val cargo = cargo.value
        val vehicle = vehicle.value
        val volumeCapacity = vehicle?.volumeCapacity
        val weightCapacity = vehicle?.weightCapacity
        if (cargo != null) {
            // && binds tighter than ||, so this reads as (weight > 0) or (volume > 0): a weight
            // capacity of 0 with a volume capacity of 20 still shows the card.
            val haveCapacity = weightCapacity != null && weightCapacity > 0 || volumeCapacity != null && volumeCapacity > 0
            _showCargoCard.value = haveCapacity
            if (volumeCapacity != null) {
                // The volume is printed with two decimals, but the capacity goes in unformatted
                // through %s, unlike updateVolume, which uses %.2f for both.
                _volumeProgressStr.value = "%.2f / %s".format(cargo.volume, volumeCapacity)
                // Percent of capacity: a volume of 5 with a capacity of 20 gives 25.0; no capacity, 0.
                _volumeProgress.value = if (volumeCapacity > 0) cargo.volume / volumeCapacity * 100 else 0.0
            }
            if (weightCapacity != null) {
                _weightProgressStr.value = "%.2f / %s".format(cargo.weight, weightCapacity)
                // Same percentage for weight: 750 of 1000 gives 75.0.
                _weightProgress.value = if (weightCapacity > 0) cargo.weight / weightCapacity * 100 else 0.0
            }
        } else {
            _showCargoCard.value = false
        }
    }

    /**
     * Turns a slider percentage back into a volume: 25 on a capacity of 20.0 gives 5.0, shown as
     * "5.00 / 20.00". It then queues a delayed cargo update with that volume and the cargo's
     * current weight. Without a capacity nothing happens.
     */
    fun updateVolume(progress: Double) {
        val vehicle = vehicle.value
        val volumeCapacity = vehicle?.volumeCapacity
        if (volumeCapacity != null) {
            val volume = progress / 100 * volumeCapacity
            _volumeProgressStr.value = "%.2f / %.2f".format(volume, volumeCapacity)
            scheduleUpdate(volume = volume)
        }
    }

    /**
     * Same as updateVolume but for weight; the volume sent is the cargo's volume at the time of
     * the call.
     */
    fun updateWeight(progress: Double) {
        val vehicle = vehicle.value
        val weightCapacity = vehicle?.weightCapacity
        if (weightCapacity != null) {
            val weight = progress / 100 * weightCapacity
            _weightProgressStr.value = "%.2f / %.2f".format(weight, weightCapacity)
            scheduleUpdate(weight = weight)
        }
    }

    /**
     * Because this runs through launchVehicleUpdate, a failure shows the update error snackbar and
     * retryLastUpdate repeats this same call.
     */
    fun updateDestinationPoi(poi: DestinationPoi) {
        launchVehicleUpdate {
            repository.updateDestinationPoi(poi.id, poi.name)
        }
    }

    /**
     * A failure shows the odometer dialog instead of a snackbar, and this update is not stored for
     * retry.
     */
    fun updateOdometer(odometer: Double, photoInBase64: String) {
        launchOdometerUpdate {
            repository.updateOdometer(odometer, photoInBase64)
        }
    }

    /**
     * Both values are captured now, so the delayed call sends exactly what the slider showed; a
     * value that is not passed keeps the cargo's value at call time.
     */
    private fun scheduleUpdate(volume: Double? = null, weight: Double? = null) {
        val cargo = cargo.value ?: return
        // If neither value is given there is nothing to send.
        if (volume != null || weight != null) {
            val theVolume = volume ?: cargo.volume
            val theWeight = weight ?: cargo.weight
            // Debounce: only the last change within 500 ms is sent
            handler.removeCallbacksAndMessages(token)
            // The token ties this callback to the removal above, so the next slider move cancels
            // it before it runs.
            handler.postAtTime({
                launchVehicleUpdate {
                    repository.updateCargo(theVolume, theWeight)
                }
            }, token, SystemClock.uptimeMillis() + 500)
        }
    }

    /**
     * The framework cancels viewModelScope on its own; the Jobs created by hand are cancelled
     * here.
     */
    override fun onCleared() {
        viewModelJob.cancel()
        loadStatesTask.cancel()
        storeRefuelTask.cancel()
        loadSingleStateTask.cancel()
        super.onCleared()
    }

    /**
     * Shows the swipe spinner while block runs. Exceptions are printed and swallowed, so no error
     * flag is raised.
     */
    private fun launchVehicleLoad(block: suspend () -> Unit) = vehicleUpdateUiScope.launch {
        try {
            _swipeRefreshProgressVisibility.value = true
            block()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            _swipeRefreshProgressVisibility.value = false
        }
    }

    /**
     * Stores block as lastUpdate before running it, so a failure can be retried with the same
     * call. After success or failure, populateCargo redraws the card from the current cargo
     * LiveData. The error snackbar shows when block returns false or throws.
     */
    private fun launchVehicleUpdate(block: suspend () -> Boolean) = vehicleUpdateUiScope.launch {
        try {
            _updateProgressVisible.value = true
            lastUpdate = block
            val result = block()
            populateCargo()
            _showUpdateErrorSnackbar.value = !result
        } catch (e: Exception) {
            e.printStackTrace()
            populateCargo()
            _showUpdateErrorSnackbar.value = true
        } finally {
            _updateProgressVisible.value = false
        }
    }

    /**
     * Works like launchVehicleUpdate but raises the dialog flag, keeps nothing for retry and does
     * not redraw the cargo card.
     */
    private fun launchOdometerUpdate(block: suspend () -> Boolean) = vehicleUpdateUiScope.launch {
        try {
            _odometerUpdateProgressVisible.value = true
            val result = block()
            _showOdometerErrorDialog.value = !result
        } catch (e: Exception) {
            e.printStackTrace()
            _showOdometerErrorDialog.value = true
        } finally {
            _odometerUpdateProgressVisible.value = false
        }
    }

    /**
     * Stores block in lastStateUpdate for retryLastStatusUpdate; a false result or an exception
     * shows the state error snackbar.
     */
    private fun launchStatusUpdate(block: suspend () -> Boolean) = vehicleUpdateUiScope.launch {
        try {
            _statusProgressVisibility.value = true
            lastStateUpdate = block
            val result = block()
            _showStateUpdateErrorSnackbar.value = !result
        } catch (e: Exception) {
            e.printStackTrace()
            _showStateUpdateErrorSnackbar.value = true
        } finally {
            _statusProgressVisibility.value = false
        }
    }

    /**
     * Starts as a block that only returns true, so a retry before any update just toggles the
     * progress flag, redraws the cargo card and clears the snackbar.
     */
    private var lastUpdate: suspend () -> Boolean = { true }

    fun retryLastUpdate() {
        launchVehicleUpdate(lastUpdate)
    }

    private var lastStateUpdate: suspend () -> Boolean = { true }

    /**
     * A retry runs the whole updateStatus block again, including a fresh timestamp and the
     * caller's callback.
     */
    fun retryLastStatusUpdate() {
        launchStatusUpdate(lastStateUpdate)
    }

    /**
     * Called directly, so it runs on the caller's thread rather than in a coroutine.
     */
    fun deleteData() {
        repository.deleteData()
    }

    fun hideNewVehicleBanner() {
        _showNewVehicleBanner.value = false
    }

    /**
     * A null refuel is ignored. The history event is inserted first so that its id can be set on
     * the refuel before the refuel row is inserted; both inserts run on IO.
     */
    fun storeRefuel(refuel: Refuel?) {
        if (refuel != null) {
            storeRefuelScope.launch {
                // refuelId is the result of the last expression, the refuels insert, and it is
                // later passed to the upload worker.
                val refuelId = withContext(Dispatchers.IO) {
                    val context = getApplication<App>().applicationContext
                    val db = AppDb.getInstance(context)
                    val fuelUnits = (context.applicationContext as App).stsaPrefs.fuelUnits
                    val decimalFormat = DecimalFormat("#.##")
                    // The amount is converted only when fuelUnits is "gal": 7.57082 divided by
                    // 3.78541 gives "2". DecimalFormat("#.##") drops trailing zeros, so 12.5 is
                    // shown as "12.5".
                    val (litersStr, unitsString) = if (fuelUnits == "gal") {
                        decimalFormat.format(refuel.liters / 3.78541) to context.getString(R.string.gallons)
                    } else {
                        decimalFormat.format(refuel.liters) to context.getString(R.string.liters)
                    }
                    // The event text joins the station name, the formatted amount and the unit
                    // string, and it stores the current vehicle description, which may be null.
                    val eventId = db.historyEventDao().insert(HistoryEvent(
                            System.currentTimeMillis(),
                            HistoryEvent.TYPE_REFUEL,
                            "${refuel.gasStationName} • $litersStr $unitsString",
                            vehicle.value?.description))
                    refuel.eventId = eventId
                    db.refuelsDao().insert(refuel)
                }
                // Runs on Main only if the database work did not throw; otherwise the coroutine
                // fails and neither the snackbar nor the upload is scheduled.
                _showRefuelSuccessSnackbar.value = true
                RefuelsUploadWorker.scheduleRefuelUpload(refuelId)
            }
        }
    }

    /**
     * Runs repository.loadStates on IO within its own scope and does not catch its errors.
     */
    fun loadStates() {
        loadStatesScope.launch {
            withContext(Dispatchers.IO) {
                repository.loadStates()
            }
        }
    }

    /**
     * now is read before the request, so the stored start time is the moment the change was asked
     * for, and it is saved only if the repository accepts the status. The callback receives the
     * result before the error flag is set.
     */
    fun updateStatus(status: Long, block: (Boolean) -> Unit) {
        launchStatusUpdate {
            val now = System.currentTimeMillis()
            val result = repository.updateStatus(status)
            if (result) {
                repository.updateCurrentStateStartTime(now)
            }
            block(result)
            result
        }
    }

    /**
     * currentState is set even when the lookup gives null. statusAge is in seconds: an age of 90
     * sets the start time 90000 ms before now, and an age of 0 or less leaves the stored start
     * time untouched.
     */
    fun loadState(status: Long, statusAge: Long) {
        loadSingleStateScope.launch {
            val state = withContext(Dispatchers.IO) {
                val db = AppDb.getInstance(getApplication())
                db.statesDao().getById(status)
            }
            currentState.value = state

            if (statusAge > 0) {
                val startTime = System.currentTimeMillis() - statusAge * 1000
                repository.updateCurrentStateStartTime(startTime)
            }
        }
    }

    /**
     * These reset methods clear a one-shot flag once the UI has shown it, so observing the flag
     * again does not show it twice.
     */
    fun setShowUpdateErrorSnackbarAsHidden() {
        _showUpdateErrorSnackbar.value = false
    }

    fun setShowStateUpdateErrorSnackbarAsHidden() {
        _showStateUpdateErrorSnackbar.value = false
    }

    fun refuelSuccessDialogShown() {
        _showRefuelSuccessSnackbar.value = false
    }

    /**
     * Fetches prefs on IO and stores them only when the response is non-null and reports success;
     * a failure leaves the current prefs unchanged.
     */
    fun loadPrefs() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val app = getApplication<App>()
                val result = app.api.prefs()
                if (result != null && result.success) {
                    app.setPrefs(result.data)
                }
            }
        }
    }

    /**
     * Does nothing once the App reports it is registered. The OneSignal user id is read on Main;
     * if it is null nothing is sent, and it is saved on the App only after the server call
     * succeeds.
     */
    fun registerOneSignalIdIfNeeded() {
        val app = getApplication<App>()
        if (!app.isOneSignalRegistered()) {
            viewModelScope.launch {
                val playerId = OneSignal.getDeviceState()?.userId
                withContext(Dispatchers.IO) {
                    if (playerId != null && app.api.registerOneSignalId(app.uniqueId, playerId).success) {
                        app.oneSignalPlayerId = playerId
                    }
                }
            }
        }
    }
}
