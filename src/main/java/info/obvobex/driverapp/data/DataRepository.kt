/*
 * Keeps the driver's local state in step with the server: vehicle, driver, cargo, destination,
 * permissions and route go to SharedPreferences-backed LiveData, while states, jobs, job types,
 * statuses and history go to database DAOs. Each suspend method switches to the IO dispatcher,
 * calls the API, and changes local storage only when the call reports success, then returns that
 * flag to the caller. refreshAll reads the full vehicle status, clamps cargo to the vehicle's
 * capacity and fans the data out through updateAll. The single-field update methods edit the
 * cached object in place and write it back.
 */
package info.obvobex.driverapp.data

import android.content.Context
import android.content.SharedPreferences

import androidx.lifecycle.MutableLiveData

import info.obvobex.driverapp.app.App
import info.obvobex.driverapp.app.toJobEntity
import info.obvobex.driverapp.network.Api
import info.obvobex.driverapp.network.VehicleStateResponse
import info.obvobex.lib.jobs.models.toJob

import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.joda.time.DateTimeZone
import org.joda.time.LocalDate

/**
 * Every LiveData below is built once at construction, so all of them share the single
 * SharedPreferences instance and the DAOs passed in here.
 */
class DataRepository(
    val api: Api,
    formsDao: FormDao,
    private val statesDao: StatesDao,
    private val jobsDao: JobsDao,
    private val jobStatusesDao: JobStatusesDao,
    private val jobTypeDao: JobTypeDao,
    val historyEventDao: HistoryEventDao,
    val sharedPreferences: SharedPreferences,
    private val stsaPrefsRepository: StsaPrefsRepository
) {

    /**
     * Seeded from stored prefs in init and later posted by refreshJobs; it is not tied to
     * SharedPreferences like the LiveData below.
     */
    val jobsPermission = MutableLiveData<Boolean>()

    val states = statesDao.all()

    /**
     * The date bounds are formatted once, when the repository is created, as the day of creation
     * and the next day in the device time zone; a long-lived instance keeps counting that same day
     * after midnight.
     */
    private val countJobsForToday = jobsDao.countInsidePeriod(
        LocalDate.now(DateTimeZone.forTimeZone(TimeZone.getDefault())).toString("yyyy-MM-dd"),
        LocalDate.now(DateTimeZone.forTimeZone(TimeZone.getDefault())).plusDays(1).toString("yyyy-MM-dd")
    )
    private val countJobsCompleted = jobsDao.countCompletedInsidePeriodAsLiveData(
        LocalDate.now(DateTimeZone.forTimeZone(TimeZone.getDefault())).toString("yyyy-MM-dd"),
        LocalDate.now(DateTimeZone.forTimeZone(TimeZone.getDefault())).plusDays(1).toString("yyyy-MM-dd")
    )
    /**
     * A null count from either source is shown as 0, so an empty table gives JobsCount(0, 0) and
     * not a missing value.
     */
    val jobsCount = countJobsForToday.combineWith(
        countJobsCompleted
    ) { countAll, countCompleted ->
        JobsCount(countAll ?: 0, countCompleted ?: 0)
    }

    val inspectionForms = formsDao.getInspectionForms()
    val inspectionFormsCount = formsDao.getInspectionFormsCount()

    val vehicleLD = VehicleSharedPrefsLiveData(sharedPreferences)
    val driverLD = DriverSharedPrefsLiveData(sharedPreferences)
    val cargoLD = CargoSharedPrefsLiveData(sharedPreferences)
    val destinationPoiLD = DestinationPoiSharedPrefsLiveData(sharedPreferences)
    val permissionsLD = PermissionsSharedPrefsLiveData(sharedPreferences)
    val routeLD = RouteSharedPrefsLiveData(sharedPreferences)
    /**
     * Holds the id of the route POI the driver has selected; updateAll writes -1L when there is no
     * route.
     */
    val selectedPoiInRouteLD: SharedPrefsLiveData<Long?> = LongSharedPrefsLiveData(
        KEYWORD_SELECTED_POI_IN_ROUTE,
        sharedPreferences
    )
    /**
     * Defaults to 0L when nothing is stored under its key.
     */
    val currentStateStartTimeLD: SharedPrefsLiveData<Long?> = LongSharedPrefsLiveData(
        KEYWORD_CURRENT_STATE_START_TIME,
        sharedPreferences, 0L
    )

    init {
        try {
            // setValue throws IllegalStateException off the main thread, so construction on a
            // worker thread falls back to postValue, which delivers the value later and not at
            // once.
            jobsPermission.value = stsaPrefsRepository.getPrefs().jobsAccess
        } catch (e: IllegalStateException) {
            // setValue is only allowed on the main thread
            jobsPermission.postValue(stsaPrefsRepository.getPrefs().jobsAccess)
        }
    }

    /**
     * The prefs refresh is best effort: a null or failed response leaves stored prefs and
     * jobsPermission as they were, and fetchJobs still runs afterwards.
     */
    suspend fun refreshJobs() = withContext(Dispatchers.IO) {
        val response = api.prefs()
        if (response != null) {
            if (response.success) {
                stsaPrefsRepository.setPrefs(response.data)
                // A null jobsAccess leaves the last posted permission in place and does not turn
                // it off.
                response.data?.jobsAccess?.let {
                    jobsPermission.postValue(
                        it
                    )
                }
            }
        }
        fetchJobs()
    }

    /**
     * Returns whether the server reports a different vehicle than the one cached, so the caller
     * can react to a vehicle swap. A null response or a thrown exception leaves local data
     * untouched.
     */
    suspend fun refreshAll() = withContext(Dispatchers.IO) {
        var vehicleChanged = false
        try {
            val response = api.getStatus()
            val error = response?.errorMsg
            if (response != null) {
                if (response.success) {
                    // true when the reported vehicle is not the one stored locally
                    vehicleChanged = response.data?.vehicle?.let {
                        (vehicleLD.value == null
                                || vehicleLD.value!!.id != it.id)
                    } ?: false
                    // check capacity of the vehicle and adjust cargo data before send to API
                    var cargoDataChanged = false
                    // Example: a cargo volume of 12.0 on a vehicle with volumeCapacity 10.0
                    // rewrites the response's volume to 10.0 and sets cargoDataChanged. A missing
                    // capacity skips the check.
                    val volume = (response.data?.cargo?.volume ?: 0.0).let { currentVolume ->
                        val volumeCapacity = response.data?.vehicle?.volumeCapacity
                        if (volumeCapacity != null && volumeCapacity < currentVolume) {
                            cargoDataChanged = true
                            response.data?.cargo?.volume = volumeCapacity
                            volumeCapacity
                        } else {
                            currentVolume
                        }
                    }
                    val weight = (response.data?.cargo?.weight ?: 0.0).let { currentWeight ->
                        val weightCapacity = response.data?.vehicle?.weightCapacity
                        if (weightCapacity != null && weightCapacity < currentWeight) {
                            cargoDataChanged = true
                            response.data?.cargo?.weight = weightCapacity
                            weightCapacity
                        } else {
                            currentWeight
                        }
                    }
                    // updateAll must run before updateCargo, because updateCargo only changes
                    // cargoLD when it already holds a value, and the clamped cargo is stored here
                    // first.
                    updateAll(response.data)
                    if (cargoDataChanged) {
                        // Sends the clamped volume and weight back to the API so the server
                        // matches the local copy.
                        updateCargo(volume, weight)
                    }
                    return@withContext vehicleChanged
                } else {
                    // could not fetch from API but
                    // error message is "Driver not assigned to any vehicle."
                    // meaning there is no vehicle assigned
                    if (error != null && error == "Driver not assigned to any vehicle.") {
                        // Clears the cached vehicle, driver, cargo, destination, permissions,
                        // route and POI selection so the app no longer shows a vehicle.
                        deleteData()
                        return@withContext false
                    }
                    return@withContext false
                }
            }
        } catch (ex: Exception) {
            // Any exception thrown here, including one from updateCargo after vehicleChanged was
            // set, ends in the return below, which may then still report true.
            ex.printStackTrace()
        }
        return@withContext vehicleChanged
    }

    /**
     * Each fetch is independent, so a failed one does not stop the others. Job types and statuses
     * are replaced wholesale, while jobs are merged. Jobs are stored with
     * pendingUpdate = false. This call blocks, so it relies on the caller's IO context.
     */
    private fun fetchJobs() {
        val jobsStatusesResponse = api.fetchJobStatuses()
        if (jobsStatusesResponse.success) {
            if (jobsStatusesResponse.data != null) {
                jobStatusesDao.updateJobStatuses(
                    jobsStatusesResponse.data.toJobStatusEntities(
                        jobsStatusesResponse.customOrder
                    )
                )
            }
        }
        val jobsTypesResponse = api.fetchJobTypes()
        if (jobsTypesResponse.success) {
            if (jobsTypesResponse.data != null) {
                jobTypeDao.removeAndInsertAll(
                    jobsTypesResponse.data.map { jobType ->
                        jobType.toJobTypeEntity()
                    }
                )
            }
        }
        val jobsResponse = api.fetchJobsAssignedToMe()
        if (jobsResponse.success) {
            if (jobsResponse.data != null) {
                jobsDao.insertOrUpdate(
                    jobsResponse.data.map { job ->
                        job.toJob().toJobEntity(
                            pendingUpdate = false
                        )
                    }
                )
            }
        }
    }

    /**
     * Returns the API result. On failure, or when no cargo is cached yet, the local copy stays
     * unchanged.
     */
    suspend fun updateCargo(
        volume: Double,
        weight: Double
    ) = withContext(Dispatchers.IO) {
        val success = api.setCargo(volume, weight)
        if (success) {
            cargoLD.value?.let {
                it.volume = volume
                it.weight = weight
                cargoLD.update(it)
            }
        }
        success
    }

    /**
     * Same pattern as updateCargo: the cached destination is changed only after the server accepts
     * the id.
     */
    suspend fun updateDestinationPoi(
        destinationPoiId: Long,
        destinationPoiName: String
    ) = withContext(Dispatchers.IO) {
        val success = api.setDestinationPoiStatus(destinationPoiId)
        if (success) {
            destinationPoiLD.value?.let {
                it.id = destinationPoiId
                it.name = destinationPoiName
                destinationPoiLD.update(it)
            }
        }
        success
    }

    /**
     * Only the odometer reading is cached locally; the photo goes only to the API.
     */
    suspend fun updateOdometer(
        odometer: Double,
        photoInBase64: String?
    ) = withContext(Dispatchers.IO) {
        val success = api.setOdometerStatus(odometer, photoInBase64 ?: "")
        if (success) {
            vehicleLD.value?.let {
                it.odometer = odometer
                vehicleLD.update(it)
            }
        }
        success
    }

    /**
     * Every LiveData is written, including nulls, so a section missing from the response, or a
     * null data object, is written as null and not kept from before.
     */
    private fun updateAll(data: VehicleStateResponse.Data?) {
        vehicleLD.update(data?.vehicle)
        driverLD.update(data?.driver)
        cargoLD.update(data?.cargo)
        destinationPoiLD.update(data?.destinationPoi)
        permissionsLD.update(data?.permissions)
        routeLD.update(data?.route)
        data?.route.let { route ->
            if (route == null) {
                // With no route, -1L is stored as the selection, not a real POI id.
                selectedPoiInRouteLD.update(-1L)
            } else {
                val selectedPoiId = selectedPoiInRouteLD.value
                val selectedPoi = route.pois?.firstOrNull { poi ->
                    selectedPoiId != null && poi.id == selectedPoiId
                }
                // keep the current selection if it is still in the route, otherwise pick the first by name
                if (selectedPoi == null) {
                    // Example: the stored selection is 7 and the route has POIs "B" (id 3) and "A"
                    // (id 5). No POI matches 7, so "A" is the lowest name and id 5 is stored. A
                    // null or empty POI list leaves the old selection in place.
                    route.pois?.minByOrNull { poi -> poi.name }?.let { firstPoi ->
                        selectedPoiInRouteLD.update(firstPoi.id)
                    }
                }
            }
        }
    }

    /**
     * currentStateStartTimeLD and jobsPermission are left as they are; only the vehicle-related
     * caches are removed.
     */
    fun deleteData() {
        // remove shared prefs LD
        vehicleLD.remove()
        driverLD.remove()
        cargoLD.remove()
        destinationPoiLD.remove()
        permissionsLD.remove()
        routeLD.remove()
        selectedPoiInRouteLD.remove()
    }

    /**
     * States are replaced as a whole, and only when data is present. A successful response with
     * null data still returns true without touching the table.
     */
    suspend fun loadStates() = withContext(Dispatchers.IO){
        val response = api.loadStates()
        if (response.success) {
            if (response.data != null) {
                statesDao.deleteAllAndInsert(
                    response.data
                )
            }
        }
        response.success
    }

    /**
     * After the server accepts the new status, the cached vehicle gets the new status with
     * statusAge reset to 0, and a history entry is recorded.
     */
    suspend fun updateStatus(newStatus: Long) = withContext(Dispatchers.IO) {
        val success = api.setStatus(newStatus)
        if (success) {
            vehicleLD.value?.let {
                it.status = newStatus
                it.statusAge = 0
                vehicleLD.update(it)
            }
            // The state name is read from the local states table, so loadStates must have run for
            // a readable name; otherwise the numeric id is used as text.
            val currentState = statesDao.getById(newStatus)
            // The last field packs the vehicle description and a color as "description,color". The
            // state's color is used when known, else a fixed default. If no vehicle is cached, the
            // string template writes "null" as the description.
            val event = HistoryEvent(
                System.currentTimeMillis(),
                HistoryEvent.TYPE_STATUS_UPDATE,
                currentState?.name ?: newStatus.toString(),
                HistoryEvent.STATUS_OK,
                "${vehicleLD.value?.description},${currentState?.color ?: "#0079FF"}"
            )
            historyEventDao.insert(event)
        }
        success
    }

    fun updateCurrentStateStartTime(startTime: Long) {
        currentStateStartTimeLD.update(startTime)
    }

    companion object {

        private const val KEYWORD_SELECTED_POI_IN_ROUTE = "selected_poi_in_route"
        private const val KEYWORD_CURRENT_STATE_START_TIME = "current_state_start_time"

        /**
         * Requires the application context to be App; any other Application class makes the cast
         * throw ClassCastException.
         */
        fun fromContext(context: Context): DataRepository {
            val app = context.applicationContext as App
            val appDb = AppDb.getInstance(context)
            // Prefs live in a private file named after the package, so every repository built here
            // reads the same stored vehicle state.
            val sharedPreferences = context.getSharedPreferences(
                context.packageName, Context.MODE_PRIVATE
            )
            return DataRepository(
                app.api,
                appDb.formDao(),
                appDb.statesDao(),
                appDb.jobsDao(),
                appDb.jobStatusesDao(),
                appDb.jobTypeDao(),
                appDb.historyEventDao(),
                sharedPreferences,
                StsaPrefsRepository(context, app.getServer())
            )
        }
    }
}
