/*
 * Shows a full-screen dialog where the user picks a place of interest, either from suggestions
 * loaded for the device location or from a text search, and reports the choice to a host that
 * implements PoiSelectedListener. The companion's show() packs the options into the arguments
 * bundle, which onCreateView and onViewCreated read back to set up the adapters, the toolbar menu
 * and the create button. Location fixes go from LocationRepository through updateSuggestions into
 * SelectPoiViewModel, whose callback fills the suggestions list. Typed search text goes through a
 * Handler-delayed runnable into viewModel.searchPoi and comes back to the search list. Location
 * work starts in onResume and stops in onPause, and the view model's location is what a click
 * reports to the host.
 */
package info.obvobex.lib.pois.ui

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.DialogInterface
import android.app.Dialog
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import info.obvobex.lib.pois.PoisModule
import info.obvobex.lib.pois.R
import info.obvobex.lib.pois.ViewModelFactory
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup
import info.obvobex.locationrepository.LocationCallback
import info.obvobex.locationrepository.LocationModule
import info.obvobex.locationrepository.LocationRepository
import info.obvobex.locationrepository.PlainLocation
import info.obvobex.locationrepository.toLocation
import info.obvobex.permissions.PermissionUtils

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val TAG = "SelectPoiFragment"

class SelectPoiFragment : DialogFragment(), PoiListAdapter.PoiClickListener {

    companion object {

        /**
         * Builds a new fragment, stores every option in its arguments so the options survive
         * recreation, and shows it at once under a fixed tag, so the returned instance is already
         * showing.
         */
        fun show(
            manager: FragmentManager,
            showGlobalSearch: Boolean = false,
            showSuggestionsFiltering: Boolean = false,
            showCreatePoiFAB: Boolean = false,
            showAnyPlaceOption: Boolean = false,
            customSuggestionsEmptyMessage: String? = null,
            filterPoiIds: List<Int>? = null,
            filterPoiGroupIds: List<Int>? = null,
        ): SelectPoiFragment = SelectPoiFragment().apply {
            arguments = Bundle().apply {
                putBoolean(EXTRA_SEARCH_ENABLED, showGlobalSearch)
                // Asking for both modes only logs an error; global search wins, e.g. true and true
                // store search as true and filter as false.
                if (showGlobalSearch && showSuggestionsFiltering) {
                    Log.e(TAG, "Global search and Filter cannot be enabled at the same time.")
                }
                putBoolean(EXTRA_FILTER_SUGGESTIONS_ENABLED, showSuggestionsFiltering && !showGlobalSearch)
                putBoolean(EXTRA_CREATE_POI_ENABLED, showCreatePoiFAB)
                putBoolean(EXTRA_ANY_PLACE_OPTION_ENABLED, showAnyPlaceOption)
                putString(EXTRA_CUSTOM_SUGGESTIONS_EMPTY_MESSAGE, customSuggestionsEmptyMessage)
                // A null list stays null and reaches the view model unchanged; the cast relies on
                // toMutableList producing an ArrayList.
                putIntegerArrayList(EXTRA_FILTER_POI_IDS, filterPoiIds?.toMutableList() as ArrayList<Int>?)
                putIntegerArrayList(EXTRA_FILTER_POI_GROUP_IDS, filterPoiGroupIds?.toMutableList() as ArrayList<Int>?)
            }
            show(manager, "select_poi_fragment")
        }

        private const val EXTRA_ANY_PLACE_OPTION_ENABLED = "extra_any_place_option_enabled"
        private const val EXTRA_SEARCH_ENABLED = "extra_search_enabled"
        private const val EXTRA_FILTER_SUGGESTIONS_ENABLED = "extra_filter_suggestions_enabled"
        private const val EXTRA_CREATE_POI_ENABLED = "extra_create_poi_enabled"
        private const val EXTRA_CUSTOM_SUGGESTIONS_EMPTY_MESSAGE = "extra_custom_suggestions_empty_message"
        private const val EXTRA_FILTER_POI_IDS = "extra_filter_poi_ids"
        private const val EXTRA_FILTER_POI_GROUP_IDS = "extra_filter_poi_group_ids"

        /** Request code of the place editor started by the create button */
        const val REQUEST_CREATE_POI = 0x50

        /** Permission request code */
        private const val REQUEST_PERMISSIONS_CODE_LOCATION = 0x1

        /** Time condition in milliseconds */
        private const val TWO_MINUTES = 1000L * 60 * 2
        /**
         * Used both as the wait before live updates begin after a known location and as an
         * argument to requestLocationUpdates.
         */
        private const val THIRTY_SECONDS = 1000L * 30
        /**
         * Fixes whose accuracy value is above this are ignored by locationCallback.
         */
        private const val LOCATION_ACCURACY = 100.0
    }

    /**
     * The listener is taken only from the fragment's context in onCreateView, so the host activity
     * must implement this or no selection, creation or dismissal is reported.
     */
    interface PoiSelectedListener {
        fun onPoiSelected(dialog: Dialog?, poi: Poi, poiGroup: PoiGroup?, location: Location?)
        fun onAnyLocationSelected(dialog: Dialog?, location: PlainLocation, address: String?)
        fun onCreatePoiFABClicked(dialog: Dialog?)
        fun onDismissSelectPoiDialog()
    }

    private val permissionHandler = PermissionUtils(ACCESS_FINE_LOCATION).requestCode(REQUEST_PERMISSIONS_CODE_LOCATION)

    /**
     * Null fixes and inaccurate fixes are dropped, e.g. accuracy 150 is skipped while 40 reloads
     * the suggestions.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationChanged(location: PlainLocation?) {
            if (location != null && location.accuracy <= LOCATION_ACCURACY) {
                updateSuggestions(location)
            }
        }
    }

    /**
     * Built with the looper of the thread that creates the fragment; it runs the delayed search
     * and is cleared in showSuggestions and onDestroyView.
     */
    private val handler = Handler()

    private lateinit var viewModel: SelectPoiViewModel

    private lateinit var searchAdapter: PoiListAdapter
    private lateinit var suggestionsAdapter: PoiListAdapter
    /**
     * Read from the arguments in onViewCreated and passed to every updatePois call.
     */
    private var anyPlaceOptionEnabled: Boolean = false

    private var poiSelectedListener: PoiSelectedListener? = null

    /** The delayed start of the location updates, until it runs or the dialog pauses. */
    private var locationUpdatesStart: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The dialog can be null, in which case no window size or animation is set.
        dialog?.window?.apply {
            attributes?.windowAnimations = R.style.FullScreenDialogStyle
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        (requireContext() as? PoiSelectedListener)?.let { poiSelectedListener = it }

        // Checked before setupViewModel, which casts the application to PoisModule for the view
        // model factory.
        if (requireContext().applicationContext !is PoisModule) {
            throw ClassCastException("Application must implement PoisModule interface.")
        }

        // Both adapters report clicks to this fragment, so onPoiClick and onAnyPlaceClick serve
        // the search list and the suggestions list alike.
        searchAdapter = PoiListAdapter(requireContext())
            .setItemClickListener(this)
        suggestionsAdapter = PoiListAdapter(requireContext())
            .setItemClickListener(this)

        // Must come after both adapters exist, because the poiGroups observer writes into both of
        // them.
        setupViewModel()

        val filterByPoiIds = arguments?.getIntegerArrayList(EXTRA_FILTER_POI_IDS)
        val filterByPoiGroupIds = arguments?.getIntegerArrayList(EXTRA_FILTER_POI_GROUP_IDS)
        Log.d(TAG, "Filter Poi IDs: $filterByPoiIds")
        Log.d(TAG, "Filter Poi Group IDs: $filterByPoiGroupIds")
        // The filters are set before any location work, which starts only in onResume, so the
        // first suggestions load already uses them.
        viewModel.filterByPoiIds = filterByPoiIds
        viewModel.filterByPoiGroupIds = filterByPoiGroupIds
        return inflater.inflate(R.layout.poislib_select_poi_fragment, container, false)
    }

    private fun setupViewModel() {
        val application = activity?.application
                ?: throw IllegalArgumentException("getViewModel has to be called after fragment is attached to activity")

        // Scoped to this fragment, so the view model and its last location outlive a recreated
        // view.
        viewModel = ViewModelProviders.of(this, ViewModelFactory(application as PoisModule))
                .get(SelectPoiViewModel::class.java)

        with(viewModel) {
            poiGroups.observe(viewLifecycleOwner, { poiGroups ->
                suggestionsAdapter.setPoiGroups(poiGroups)
                searchAdapter.setPoiGroups(poiGroups)
            })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            dismiss()
        }

        // Missing arguments fall back to false for every flag.
        val isGlobalSearchEnabled = arguments?.getBoolean(EXTRA_SEARCH_ENABLED, false) ?: false
        val isSuggestionsFilteringEnabled = arguments?.getBoolean(EXTRA_FILTER_SUGGESTIONS_ENABLED, false) ?: false
        val isCreatePoiEnabled = arguments?.getBoolean(EXTRA_CREATE_POI_ENABLED, false) ?: false
        anyPlaceOptionEnabled = arguments?.getBoolean(EXTRA_ANY_PLACE_OPTION_ENABLED, false) ?: false
        // Falls back to the default no-results text when show() was given no custom message.
        val emptyMessage = arguments?.getString(EXTRA_CUSTOM_SUGGESTIONS_EMPTY_MESSAGE) ?: getString(R.string.no_pois_found)
        requireView().findViewById<TextView>(R.id.txtSuggestionsError).text = emptyMessage

        // The menu is inflated only when one of the modes is on; prepareOptionsMenu then shows at
        // most one of its two items.
        if (isGlobalSearchEnabled || isSuggestionsFilteringEnabled) {
            requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.poislib_select_pois_menu)
            val menu = requireView().findViewById<Toolbar>(R.id.toolbar).menu
            prepareOptionsMenu(menu, isGlobalSearchEnabled, isSuggestionsFilteringEnabled)
        }
        if (isCreatePoiEnabled) {
            requireView().findViewById<FloatingActionButton>(R.id.createPoiFAB).visibility = View.VISIBLE
            // A click both opens the editor and tells the host, in that order; the dialog stays
            // open.
            requireView().findViewById<FloatingActionButton>(R.id.createPoiFAB).setOnClickListener {
                // The editor's result goes to the host activity under REQUEST_CREATE_POI.
                CreateOrEditPoiActivity.startForResult(requireActivity(), REQUEST_CREATE_POI)
                poiSelectedListener?.onCreatePoiFABClicked(dialog)
            }
        }

        requireView().findViewById<RecyclerView>(R.id.searchResultsRecyclerView).layoutManager =
                LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.searchResultsRecyclerView).adapter = searchAdapter

        requireView().findViewById<RecyclerView>(R.id.suggestionsRecyclerView).layoutManager =
                LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.suggestionsRecyclerView).adapter = suggestionsAdapter
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so suggestions reload with a fresh location each time the dialog
        // returns to the front.
        initLocationStuff()
    }

    override fun onPause() {
        super.onPause()
        stopLocationUpdates()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, clicks and the dismissal callback reach no host.
        poiSelectedListener = null
        // A search still waiting would report to the view that is gone.
        handler.removeCallbacksAndMessages(null)
    }

    private fun prepareOptionsMenu(menu: Menu, isGlobalSearchEnabled: Boolean, isSuggestionsFilteringEnabled: Boolean) {
        val itemMenuSearch = menu.findItem(R.id.action_search)
        val itemMenuFilter = menu.findItem(R.id.action_filter)
        itemMenuSearch.isVisible = isGlobalSearchEnabled
        // Filter shows only when global search is off, matching the rule applied in show().
        itemMenuFilter.isVisible = !isGlobalSearchEnabled && isSuggestionsFilteringEnabled
        if (isGlobalSearchEnabled && isSuggestionsFilteringEnabled) {
            Log.w(TAG, "Global search and Filter cannot be enabled at the same time. Enabling only Global search.")
        }
        // Both action views are cast even when an item is hidden, so the menu must define a
        // SearchView for both items.
        val filterSearchView: SearchView = itemMenuFilter.actionView as SearchView
        val globalSearchView: SearchView = itemMenuSearch.actionView as SearchView
        filterSearchView.setIconifiedByDefault(true)
        globalSearchView.setIconifiedByDefault(true)

        if (isSuggestionsFilteringEnabled) {
            filterSearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String?): Boolean {
                    // Filtering runs in the adapter on every keystroke with no delay; a null query
                    // is passed on as null.
                    suggestionsAdapter.filter(newText?.trim())
                    return true
                }

                // Returning false leaves submit to the SearchView's default handling; results come
                // from text changes only.
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return false
                }
            })
            filterSearchView.queryHint = getString(R.string.filter_hint)
        }

        if (isGlobalSearchEnabled) {
            globalSearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String?): Boolean {
                    val trimmedText = newText?.trim()

                    // Fewer than three trimmed characters bring the suggestions back, e.g. " ca "
                    // shows suggestions and cancels any pending search, while " cafe " schedules a
                    // search for "cafe".
                    if (trimmedText != null && trimmedText.length >= 3) {
                        hideSuggestions()
                        schedulePoiSearch(trimmedText)
                    } else {
                        showSuggestions()
                        return true
                    }
                    return true
                }

                override fun onQueryTextSubmit(query: String?): Boolean {
                    return false
                }
            })

            globalSearchView.queryHint = getString(R.string.search_hint)
        }
    }

    private fun stopLocationUpdates() {
        // Cancelling the delayed start and removing the callback together cover both cases,
        // updates already running or still waiting out their delay.
        locationUpdatesStart?.cancel()
        locationProvider?.removeLocationUpdates(locationCallback)
    }

    /**
     * Null when the application is not a LocationModule; then every location call is skipped and
     * no suggestions are requested.
     */
    private val locationProvider: LocationRepository? by lazy {
        if (requireContext().applicationContext is LocationModule) {
            (requireContext().applicationContext as LocationModule).locationRepository
        } else {
            null
        }
    }

    private fun initLocationStuff() {
        if (hasPermissions()) {
            // The last location held by the view model is handed to determineLocation; a result
            // reloads suggestions at once and defers live updates by thirty seconds, while null
            // starts live updates right away.
            locationProvider?.determineLocation(viewModel.location)?.let {
                updateSuggestions(it)
                scheduleLocationUpdates()
            } ?: run {
                startLocationUpdates()
            }
        } else {
            // The answer arrives in onRequestPermissionsResult, which calls back into this method
            // once granted.
            requestPermissions()
        }
    }

    /**
     * Runs in lifecycleScope; stopLocationUpdates cancels the delayed start when the dialog pauses.
     */
    private fun scheduleLocationUpdates() {
        // Launched in lifecycleScope, so the job also ends when the fragment is destroyed.
        locationUpdatesStart = lifecycleScope.launch {
            delay(THIRTY_SECONDS)
            startLocationUpdates()
        }
    }

    private fun startLocationUpdates() {
        // Fixes reach locationCallback, which applies the accuracy check before reloading
        // suggestions.
        locationProvider?.requestLocationUpdates(
            TWO_MINUTES,
            THIRTY_SECONDS,
            locationCallback,
            0f
        )
    }

    private fun hasPermissions(): Boolean = permissionHandler.granted(requireContext())

    private fun requestPermissions() {
        permissionHandler.requestPermission(requireActivity(), R.string.location_permission_rationale)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denial asks again straight away, so the request repeats until the permission is
        // granted.
        permissionHandler.handleResults(requestCode, grantResults) { granted ->
            if (granted) {
                initLocationStuff()
            } else {
                requestPermissions()
            }
        }
    }

    override fun onPoiClick(poi: Poi, poiGroup: PoiGroup?) {
        // Sends the view model's current location converted with toLocation, or null when there is
        // none.
        poiSelectedListener?.onPoiSelected(dialog, poi, poiGroup, viewModel.location?.toLocation())
    }

    override fun onAnyPlaceClick(location: PlainLocation, address: String?) {
        poiSelectedListener?.onAnyLocationSelected(dialog, location, address)
    }

    private fun hideSuggestions() {
        requireView().findViewById<LinearLayout>(R.id.suggestionsLayout).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.searchLayout).visibility = View.VISIBLE
    }

    private fun showSuggestions() {
        // Drops a search scheduled from longer text, so it does not run after the text fell below
        // three characters.
        handler.removeCallbacksAndMessages(null)
        requireView().findViewById<LinearLayout>(R.id.suggestionsLayout).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.searchLayout).visibility = View.GONE
    }

    private fun updateSuggestions(location: PlainLocation) {
        // The view model hands the resulting items to showSuggestionsResult.
        viewModel.updatePois(location, anyPlaceOptionEnabled) {
            showSuggestionsResult(it)
        }
    }

    private fun showSuggestionsResult(items: List<Item>) {
        // The spinner hides for any result; an empty list shows the message set in onViewCreated
        // instead of the list.
        requireView().findViewById<ProgressBar>(R.id.suggestionsProgress).visibility = View.GONE
        if (items.isNotEmpty()) {
            suggestionsAdapter.setDataWithFilter(items)
            requireView().findViewById<TextView>(R.id.txtSuggestionsError).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.suggestionsRecyclerView).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.txtSuggestionsError).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.suggestionsRecyclerView).visibility = View.GONE
        }
    }

    private fun schedulePoiSearch(newText: String) {
        // The spinner shows at once; each keystroke replaces the pending search and restarts the
        // 500 ms wait, e.g. typing "caf" then "cafe" within 500 ms runs a single search for
        // "cafe".
        requireView().findViewById<ProgressBar>(R.id.searchProgress).visibility = View.VISIBLE
        searchPoiRunnable.textHint = newText
        handler.removeCallbacks(searchPoiRunnable)
        handler.postDelayed(searchPoiRunnable, 500)
    }

    /**
     * Reads textHint when it runs rather than when it was posted, so the latest text is searched;
     * blank text runs nothing.
     */
    private val searchPoiRunnable = object : Runnable {

        var textHint: String = ""

        override fun run() {
            if (textHint.isNotBlank()) {
                viewModel.searchPoi(textHint, this@SelectPoiFragment::showSearchResult)
            }
        }
    }

    /**
     * Empty results show the error text in place of the list; the spinner hides in both cases.
     */
    private fun showSearchResult(poiList: List<Item>) {
        if (poiList.isNotEmpty()) {
            searchAdapter.setData(poiList)
            requireView().findViewById<TextView>(R.id.txtSearchResultsError).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.searchResultsRecyclerView).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.txtSearchResultsError).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.searchResultsRecyclerView).visibility = View.GONE
        }
        requireView().findViewById<ProgressBar>(R.id.searchProgress).visibility = View.GONE
    }

    /**
     * Every dismissal comes here, dismiss() included, so the host hears of it once.
     */
    override fun onDismiss(dialog: DialogInterface) {
        // The host is told only while the listener is still set, that is before onDestroyView
        // clears it.
        super.onDismiss(dialog)
        poiSelectedListener?.onDismissSelectPoiDialog()
    }


}
