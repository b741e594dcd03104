/*
 * Feeds the history screen with three things. The first is the DAO's event list, whose query is
 * rebuilt each time refresh is set. The second is a flag for the refresh indicator. The third is a
 * single refuel, looked up by event id on the IO dispatcher and handed back on the main thread.
 */
package info.obvobex.driverapp.eventslist

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations

import info.obvobex.driverapp.data.AppDb
import info.obvobex.driverapp.data.HistoryEvent
import info.obvobex.driverapp.data.VehicleSharedPrefsLiveData
import info.obvobex.lib.refuels.models.Refuel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EventsListViewModel(application: Application) : AndroidViewModel(application) {

    val sharedPreferences: SharedPreferences = application.getSharedPreferences(application.packageName, Context.MODE_PRIVATE)
    val vehicleLD = VehicleSharedPrefsLiveData(sharedPreferences)

    private val dao = AppDb.getInstance(application).historyEventDao()

    /**
     * It starts out holding Unit, so switchMap runs the query as soon as list gets its first
     * active observer.
     */
    private val refresh = MutableLiveData(Unit)

    /** Queried again on each refresh, as the same LiveData the screen observes */
    val list: LiveData<List<HistoryEvent>> = Transformations.switchMap(refresh) { dao.all() }

    private val _showRefresh = MutableLiveData<Boolean>()
    val showRefresh: LiveData<Boolean>
        get() = _showRefresh

    private val refuelTask = Job()
    /**
     * Coroutines here resume on Main, so the callback given to retrieveRefuel runs on the UI
     * thread.
     */
    private val refuelScope = CoroutineScope(Dispatchers.Main + refuelTask)

    /**
     * Both flag changes happen in one synchronous call. The indicator is therefore switched off as
     * soon as the new query is swapped in, not when its rows arrive.
     */
    fun refreshList() {
        _showRefresh.value = true
        refresh.value = Unit
        _showRefresh.value = false
    }

    fun retrieveRefuel(eventId: Long, function: (Refuel) -> Unit) {
        refuelScope.launch {
            val refuel = withContext(Dispatchers.IO) { AppDb.getInstance(getApplication()).refuelsDao().getByEventId(eventId) }
            function(refuel)
        }
    }
}
