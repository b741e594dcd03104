/*
 * Lists a route's POIs and lets the driver choose one as the new destination. The activity
 * observes the shared route from MainViewModel, sets the action bar from it, then loads the
 * route's POIs and their groups from the local database on the IO dispatcher and passes them to
 * the adapter on the main thread. Clicking an entry marks it, stores its id through DataRepository
 * and closes the screen.
 */
package info.obvobex.driverapp.route

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import info.obvobex.driverapp.R
import info.obvobex.driverapp.data.AppDb
import info.obvobex.driverapp.data.DataRepository
import info.obvobex.driverapp.data.toLibPoi
import info.obvobex.driverapp.data.toLibPoiGroup
import info.obvobex.driverapp.logout.registerLogoutReceiver
import info.obvobex.driverapp.main.MainViewModel
import info.obvobex.driverapp.models.Route
import info.obvobex.driverapp.models.RoutePoi
import kotlinx.android.synthetic.main.activity_route.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * [RouteActivity] allow user to see route and change destination
 */
class RouteActivity : AppCompatActivity(), RoutePoiAdapter.RoutePoiClickListener {

    /**
     * Parent of the coroutines launched here; cancelling it in onDestroy stops database loads that
     * would otherwise update views after the activity is gone.
     */
    private val task = Job()

    private lateinit var mainViewModel: MainViewModel

    private lateinit var mAdapter: RoutePoiAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_route)
        registerLogoutReceiver(this)

        // Must exist before setUpViewModels, because the observers registered there call mAdapter.
        mAdapter = RoutePoiAdapter(this, this)

        setUpViewModels()

        val layoutManager = LinearLayoutManager(this)
        statesRecyclerView.layoutManager = layoutManager

        statesRecyclerView.adapter = mAdapter

    }

    private fun setUpViewModels() {
        mainViewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)

        mainViewModel.route.observe(this, Observer { route ->
            route?.let {
                supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)

                supportActionBar?.title = it.name
                // The prompt is shown only while the route has no next sequence; otherwise the
                // subtitle is left untouched.
                if(it.nextSeq == null) {
                    supportActionBar?.subtitle = getString(R.string.select_a_poi_as_your_destination)
                }

                // Runs on every route emission, so each update reloads the POIs from the database.
                loadPoiGroupsAndSetData(route)

            }
        })

        mainViewModel.selectedPoiInRoute.observe(this, Observer { // when we select a POI, we check it because it became our destination
            mAdapter.setSelectedPoi(it)
        })

    }

    private fun loadPoiGroupsAndSetData(route: Route) {
        // A null or empty POI list only shows the empty message and leaves the adapter's earlier
        // data in place.
        if(route.pois.isNullOrEmpty()) {
            txtNoPoisInRoute.visibility = View.VISIBLE
        } else {
            txtNoPoisInRoute.visibility = View.GONE
            CoroutineScope(Dispatchers.Main + task).launch {
                val data = withContext(Dispatchers.IO) {
                    val db = AppDb.getInstance(this@RouteActivity)
                    val poiList = db.poiDao().getPoisFromServerIds(route.pois!!.map { it.id }).map{ it.toLibPoi()  }
                    // POIs without a group are looked up as group 0, and distinct drops repeats,
                    // so POIs in groups 5, 5 and 7 query only 5 and 7.
                    val poiGroupsList = db.poiGroupDao().getPoiGroupsFromServerIds(poiList.map { it.serverGroupId ?: 0L }.distinct()).map { it.toLibPoiGroup() }

                    Pair(poiList, poiGroupsList)
                }

               // Runs back on the main dispatcher, so the adapter is updated on the UI thread.
               mAdapter.setData(route, data.first, data.second)
            }

        }

    }



    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        task.cancel()
        super.onDestroy()
    }

    companion object {
        internal const val TYPE_POI_LIST = true
        internal const val TYPE_POI_BAG = false
    }

    override fun onRoutePoiClicked(routePoi: RoutePoi) {
        mAdapter.setSelectedPoi(routePoi.id)
        // Publishing the id through the repository lets other observers see the new destination
        // after this screen finishes.
        DataRepository.fromContext(this).selectedPoiInRouteLD.update(routePoi.id)
        finish()
    }
}
