package info.obvobex.lib.pois.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope

import com.google.android.gms.maps.model.LatLng

import info.obvobex.lib.pois.api.ApiPoiRepository
import info.obvobex.lib.pois.data.PoiGroupRepository
import info.obvobex.lib.pois.data.PoiRepository
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup
import info.obvobex.lib.pois.utils.PoiUtils
import info.obvobex.locationrepository.PlainLocation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SelectPoiViewModel(
    private val poiRepository: PoiRepository,
    poiGroupRepository: PoiGroupRepository,
    private val apiPoiRepository: ApiPoiRepository
) : ViewModel() {

    /** Every group, kept current, for the rows' colours. */
    val poiGroups: LiveData<List<PoiGroup>> = poiGroupRepository.poiGroupsFlow().asLiveData()

    /** Server ids; when either list is set, the suggestions are limited to them. */
    var filterByPoiIds: List<Int>? = null
    var filterByPoiGroupIds: List<Int>? = null

    /** The location of the last suggestions. */
    var location: PlainLocation? = null
        private set

    /**
     * Suggests the places around [location]: the places it is inside of or near, or, with a
     * filter, the listed places and the listed groups' places around it. With
     * [anyPlaceOptionEnabled] the location itself comes first.
     */
    fun updatePois(location: PlainLocation, anyPlaceOptionEnabled: Boolean, callback: (List<Item>) -> Unit) {
        this.location = location
        val latLng = LatLng(location.latitude, location.longitude)
        val poiIds = filterByPoiIds
        val poiGroupIds = filterByPoiGroupIds
        viewModelScope.launch {
            val items = withContext(Dispatchers.IO) {
                val pois = if (poiIds == null && poiGroupIds == null) {
                    // The stored bounds are the area plus a margin, so the range check decides.
                    poiRepository.getPoisWhichBoundsContainLocation(location.latitude, location.longitude)
                        .filter { PoiUtils.isInRangeOfPoi(latLng, it) }
                } else {
                    poiRepository.getPoisContainingLocationByIdsOrGroupIds(
                        location.latitude,
                        location.longitude,
                        ArrayList(poiIds.orEmpty().map { it.toLong() }),
                        ArrayList(poiGroupIds.orEmpty().map { it.toLong() })
                    )
                }
                val anyPlace = if (anyPlaceOptionEnabled) {
                    listOf(Item.AnyPlaceItem(location, apiPoiRepository.fetchAddress(location.latitude, location.longitude)))
                } else emptyList()
                anyPlace + pois.toItems(latLng)
            }
            callback(items)
        }
    }

    /**
     * Every stored place whose name holds [hint], with its distance when a location is known.
     */
    fun searchPoi(hint: String, callback: (List<Item>) -> Unit) {
        val latLng = location?.let { LatLng(it.latitude, it.longitude) }
        viewModelScope.launch {
            callback(withContext(Dispatchers.IO) { poiRepository.getPoisByHint(hint).toItems(latLng) })
        }
    }

    private fun List<Poi>.toItems(latLng: LatLng?): List<Item> =
        map { Item.PoiItem(it, latLng?.let { location -> it.distanceToLocation(location) }) }
}
