/*
 * Drives RoutePoiAdapter directly with one view holder that is bound, re-bound and clicked, the
 * way a RecyclerView would recycle a single row. JUnit builds a new instance for each test, so
 * each test gets its own adapter and row, and the clicked list starts empty.
 */
package info.obvobex.driverapp.route

import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import info.obvobex.driverapp.R
import info.obvobex.driverapp.models.Route
import info.obvobex.driverapp.models.RoutePoi
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The route screen's rows of a route without a sequence (a bag of places, sorted by name).
 */
@RunWith(RobolectricTestRunner::class)
class RoutePoiAdapterTest {
    /**
     * The context is wrapped in the app theme so that inflating the row layout can resolve themed
     * attributes.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
    private val clicked = ArrayList<String>()
    private val adapter = RoutePoiAdapter(context, object : RoutePoiAdapter.RoutePoiClickListener {
        override fun onRoutePoiClicked(routePoi: RoutePoi) { clicked.add(routePoi.name) }
    })
    private val route = Route("Morning route", listOf(RoutePoi(201, "Central Depot"), RoutePoi(204, "Harbor Market")))
    /**
     * Created once and then bound to different positions, standing in for a recycled row.
     */
    private val row = adapter.onCreateViewHolder(FrameLayout(context), RoutePoiAdapter.Type.ITEM_ENABLED.ordinal)

    @Test
    fun aRecycledRowShowingTheSelectedPlaceReportsNoOtherPlace() {
        adapter.setData(route, emptyList(), emptyList())
        adapter.onBindViewHolder(row, 0)
        // Place 204 is selected between the two binds, and the same holder is then bound to
        // position 1. A click on it must report nothing: neither the selected place nor the place
        // it showed at position 0.
        adapter.setSelectedPoi(204)
        adapter.onBindViewHolder(row, 1)

        row.itemView.performClick()
        assertEquals(emptyList<String>(), clicked)
    }

    @Test
    fun aPlaceWhoseGroupHasNoColorIsListed() {
        // Group 1 is given an empty colour string below. The row must still show the group's name
        // instead of failing on the colour.
        val depot = Poi(1, 201, "Central Depot", -34.6, -58.38, 100.0, true, 1, 1, "", 0.0, null, null, false)
        adapter.setData(route, listOf(depot), listOf(PoiGroup(1, 1, "Depots", "")))
        adapter.onBindViewHolder(row, 0)

        assertEquals("Depots", (row as RoutePoiAdapter.ViewHolder).txtGroup.text.toString())
    }
}
