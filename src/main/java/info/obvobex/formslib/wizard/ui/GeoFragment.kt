/*
 * Captures the device location as a wizard page's answer. It also lists the page's points of
 * interest (POIs) and POI groups, which are loaded on IO and drawn as rows on the main thread.
 * Location fixes arrive through the hosting activity's LocationUpdatesHandler. Each fix within the
 * page's accuracy limit is tested against rectangular areas and POI geofences. A passing fix is
 * stored as "latitude,longitude,accuracy", the survey state is saved and updates stop. Two
 * main-dispatcher jobs hold the loading and checking work. Their children are cancelled with the
 * view, and the jobs themselves are cancelled in onDestroy.
 */
package info.obvobex.formslib.wizard.ui

import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

import info.obvobex.formslib.R
import info.obvobex.formslib.utils.MapUtils
import info.obvobex.formslib.wizard.model.GeoPage
import info.obvobex.formslib.wizard.model.SimpleLocationListener
import info.obvobex.lib.pois.PoisModule
import info.obvobex.lib.pois.interfaces.LibraryPoi
import info.obvobex.lib.pois.interfaces.LibraryPoiGroup

import java.util.ArrayList
import java.util.LinkedList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren

class GeoFragment: BaseFragment<GeoPage>(), SimpleLocationListener {

    /**
     * Each kind of work has its own job, so one can be cancelled without touching the other. The
     * scopes run on Main, so results can update views directly, and blocking work moves to IO with
     * withContext.
     */
    private val loadPoisAndPoiGroupsJob = Job()
    private val loadPoisAndPoiGroupsScope = CoroutineScope(Dispatchers.Main + loadPoisAndPoiGroupsJob)
    private val checkGeoJob = Job()
    private val checkGeoScope = CoroutineScope(Dispatchers.Main + checkGeoJob)

    /**
     * Assigned only in onInitialised. While it is null, starting and stopping updates only toggles
     * the progress bar.
     */
    private var mLocationHandler: LocationUpdatesHandler? = null
    /**
     * Replaced as a whole on each load, on the main thread, before rows are drawn.
     */
    private val pois = LinkedList<LibraryPoi>()
    private val poiGroups = LinkedList<LibraryPoiGroup>()
    // Groups of the listed POIs; only used to tint their icons
    private val hiddenPoiGroups = LinkedList<LibraryPoiGroup>()

    override fun getItemViewId() = R.layout.fragment_page_geo

    /**
     * A non-blank saved response means the page was already answered. It is shown as valid again,
     * and no location updates are started.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val page = page
        view.findViewById<TextView>(android.R.id.title).apply {
            text = page.title
            movementMethod = ScrollingMovementMethod()
        }
        // The POI section stays visible only when at least one id list has entries.
        if (!page.poisIds.isNullOrEmpty() || !page.poiGroupsIds.isNullOrEmpty()) {
            loadAndShowPoisAndPoiGroupsAsync(page.poisIds, page.poiGroupsIds)
        } else {
            view.findViewById<LinearLayout>(R.id.poisAndPoiGroupsLayout).visibility = View.GONE
        }
        val locationStr = page.responseValue
        if (locationStr.isNotBlank()) {
            view.findViewById<TextView>(R.id.textViewLocationStatus).setText(R.string.geo_status_found)
            view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            showCheckResult(true, locationStr)
        } else {
            view.findViewById<TextView>(R.id.textViewLocationStatus).setText(R.string.geo_status_searching)
            view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            startLocationUpdates()
        }
    }

    /**
     * If the application does not implement PoisModule, all three lists come back empty and no
     * rows are added. POIs without a localGroupId, or whose group is not found, add nothing to the
     * hidden groups. Two POIs in one group add that group twice.
     */
    private fun loadAndShowPoisAndPoiGroupsAsync(poiIds: ArrayList<Long>?, poiGroupIds: ArrayList<Long>?) {
        loadPoisAndPoiGroupsScope.launch {
            val (loadedPois, loadedPoiGroups, loadedHiddenPoiGroups) = withContext(Dispatchers.IO) {
                val application = requireActivity().application
                if (application is PoisModule) {
                    // The validation names server ids
                    val foundPois = application.poiRepository.getPoisFromServerIds(ArrayList(poiIds.orEmpty()))
                    val foundPoiGroups = application.poiGroupRepository.getPoiGroupsFromServerIds(poiGroupIds.orEmpty())
                    val foundHiddenPoiGroups = foundPois.mapNotNull { it.localGroupId }
                        .mapNotNull { application.poiGroupRepository.getPoiGroup(it) }
                    Triple(foundPois, foundPoiGroups, foundHiddenPoiGroups)
                } else {
                    Triple(emptyList<LibraryPoi>(), emptyList<LibraryPoiGroup>(), emptyList<LibraryPoiGroup>())
                }
            }
            // The lists are cleared before refilling, so a repeated load replaces the previous
            // results instead of adding to them.
            pois.clear()
            pois.addAll(loadedPois)
            poiGroups.clear()
            poiGroups.addAll(loadedPoiGroups)
            hiddenPoiGroups.clear()
            hiddenPoiGroups.addAll(loadedHiddenPoiGroups)
            showPoisAndPoiGroups()
        }
    }

    /**
     * Group rows come first, with the tack icon tinted by the group colour. POI rows keep the
     * layout's icon and are tinted only when their group was loaded. Color.parseColor throws on a
     * colour string it cannot parse.
     */
    private fun showPoisAndPoiGroups() {
        for (group in poiGroups) {
            val itemView = View.inflate(requireContext(), R.layout.item_poi, null).apply {
                findViewById<TextView>(R.id.txtName).text = group.name
                findViewById<AppCompatImageView>(R.id.imgIcon).setImageResource(R.drawable.ic_tacks)
                findViewById<AppCompatImageView>(R.id.imgIcon).setColorFilter(Color.parseColor(group.color))
            }
            view!!.findViewById<LinearLayout>(R.id.poisAndPoiGroupsLayout).addView(itemView)
        }
        for (poi in pois) {
            val itemView = View.inflate(requireContext(), R.layout.item_poi, null).apply {
                findViewById<TextView>(R.id.txtName).text = poi.name
                hiddenPoiGroups.find { it.localId == poi.localGroupId }?.let { group ->
                    findViewById<AppCompatImageView>(R.id.imgIcon).setColorFilter(Color.parseColor(group.color))
                }
            }
            view!!.findViewById<LinearLayout>(R.id.poisAndPoiGroupsLayout).addView(itemView)
        }
    }

    /**
     * Fails fast when the host cannot deliver locations, because every fix reaches this page
     * through that handler.
     */
    override fun onInitialised() {
        if (activity !is LocationUpdatesHandler) {
            throw ClassCastException("Activity must implement LocationUpdatesHandler")
        }
        mLocationHandler = activity as LocationUpdatesHandler
    }

    override fun onDestroyView() {
        // No fix, check or place list may reach a page without a view
        stopLocationUpdates()
        checkGeoJob.cancelChildren()
        // cancelChildren leaves the jobs usable, so a recreated view can launch new work. Only
        // onDestroy cancels the jobs outright.
        loadPoisAndPoiGroupsJob.cancelChildren()
        super.onDestroyView()
    }

    override fun onDestroy() {
        loadPoisAndPoiGroupsJob.cancel()
        checkGeoJob.cancel()
        super.onDestroy()
    }

    /**
     * Null fixes are ignored. With gpsMaxError 20, an accuracy of 20 passes, while 35 shows the
     * "exceeds 20 m" error. Updates keep running, so a later, better fix can still pass.
     */
    override fun onLocationChanged(location: Location?) {
        location?.let {
            Log.d("FORM_LOCATION", it.toString())
            if (it.accuracy <= page.gpsMaxError) {
                checkIfLocationIsInsideValidAreas(it)
            } else {
                view!!.findViewById<TextView>(R.id.textViewLocationStatus).text = getString(R.string.error_exceeds_max, "${page.gpsMaxError} m")
                view!!.findViewById<TextView>(R.id.textViewLocationStatus).setTextColor(ContextCompat.getColor(requireContext(), R.color.failure))
            }
        }
    }

    /**
     * For example, a fix at 41.38, 2.17 with accuracy 12.0 gives "41.38,2.17,12.0". When the page
     * has no areas, POIs or groups, any accurate fix is accepted at once.
     */
    private fun checkIfLocationIsInsideValidAreas(location: Location) {
        val locationStr = "${location.latitude},${location.longitude},${location.accuracy}"
        val areas: ArrayList<LatLngBounds> = page.areas ?: ArrayList()
        val poisIds: ArrayList<Long> = page.poisIds ?: ArrayList()
        val poiGroupsIds: ArrayList<Long> = page.poiGroupsIds ?: ArrayList()
        if (areas.isEmpty() && poisIds.isEmpty() && poiGroupsIds.isEmpty()) {
            showCheckResult(true, locationStr)
        } else {
            // view may already be null here, so the safe call skips the status update instead of
            // throwing.
            view?.findViewById<TextView>(R.id.textViewLocationStatus)?.setText(R.string.evaluating_location)
            checkGeoScope.launch {
                val result = withContext(Dispatchers.IO) {
                    // Because of the short-circuit, a fix inside any area never triggers the
                    // repository query.
                    isInsideBounds(location, areas)
                            || isLocationInRangeOfPois(location, getPois(location, poisIds, poiGroupsIds).orEmpty())
                }
                showCheckResult(result, locationStr)
            }
        }
    }

    /**
     * Asks the repository for POIs, chosen by id or group id, whose area contains the point. It
     * returns null without PoisModule. The caller then treats that as an empty list, so only the
     * areas decide.
     */
    suspend fun getPois(location: Location, poiIds: ArrayList<Long>, poiGroupIds: ArrayList<Long>): List<LibraryPoi>? {
        val application = requireActivity().application
        if (application is PoisModule) {
            return application.poiRepository.getPoisContainingLocationByIdsOrGroupIds(
                    location.latitude,
                    location.longitude,
                    poiIds,
                    poiGroupIds)
        } else {
            Log.w("POIS_MODULE", "application class must implement PoisModule")
            return null
        }
    }

    /**
     * A valid result stores the response, saves the pending survey state and stops updates. An
     * invalid result leaves updates running, so each new fix is checked again.
     */
    private fun showCheckResult(validLocation: Boolean, locationString: String) {
        if (validLocation) {
            view!!.findViewById<TextView>(R.id.textViewLocationStatus).text = getText(R.string.location_is_valid)
            view!!.findViewById<TextView>(R.id.textViewLocationStatus).setTextColor(ContextCompat.getColor(requireContext(), R.color.success))
            page.setResponse(locationString)
            callback.savePendingSurveyState()
            stopLocationUpdates()
        } else {
            view!!.findViewById<TextView>(R.id.textViewLocationStatus).text = getText(R.string.not_inside_areas)
            view!!.findViewById<TextView>(R.id.textViewLocationStatus).setTextColor(ContextCompat.getColor(requireContext(), R.color.failure))
        }
    }

    /**
     * A POI matches when the point is inside its geofence, or when the shortest distance to that
     * geofence is below ERROR_MARGIN. The first match returns true, and an empty list gives false.
     */
    fun isLocationInRangeOfPois(location: Location, pois: List<LibraryPoi>): Boolean {
        for (poi in pois) {
            val latLng = LatLng(location.latitude, location.longitude)
            if (MapUtils.isInsideGeofence(latLng, poi)
                || MapUtils.shortestDistanceToGeofence(latLng, poi) < ERROR_MARGIN) {
                return true
            }
        }
        return false
    }

    /**
     * Returns true for the first area containing the point, and false for an empty list.
     */
    fun isInsideBounds(location: Location, areas: ArrayList<LatLngBounds>): Boolean {
        for(area in areas) {
            if(area.contains(LatLng(location.latitude, location.longitude))) {
                return true
            }
        }
        return false
    }

    /**
     * After the permission is refused, only required pages try to start updates again. Optional
     * pages are simply left without a fix.
     */
    override fun permissionNotGranted() {
        if (page.isRequired) {
            startLocationUpdates()
        }
    }

    /**
     * The listener is registered before updates start, so the first fix reaches onLocationChanged.
     */
    private fun startLocationUpdates() {
        mLocationHandler?.setLocationListener(this)
        mLocationHandler?.startLocationUpdates()
        view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
    }

    /**
     * Updates stop before the listener is cleared. The progress bar is hidden even when the view
     * or handler is missing.
     */
    private fun stopLocationUpdates() {
        mLocationHandler?.stopLocationUpdates()
        mLocationHandler?.setLocationListener(null)
        view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
    }

    /**
     * Hosting activities must implement this. onInitialised throws ClassCastException otherwise.
     */
    interface LocationUpdatesHandler {
        fun setLocationListener(locationListener: SimpleLocationListener?)
        fun startLocationUpdates()
        fun stopLocationUpdates()
    }

    companion object {

        private const val ERROR_MARGIN = 50.0

        /**
         * New pages are created here so that each fragment carries its page key through withKey.
         */
        fun create(key: String): GeoFragment {
            return GeoFragment().withKey(key)
        }
    }

}
