/*
 * Lets the user search stored points of interest by name and hands the chosen one back to the
 * calling activity as a result. Each change that leaves text in the search field starts a
 * coroutine on searchScope. It queries the database on the IO dispatcher for matching pois and all
 * groups, then, back on the main thread, hides the progress indicator and passes both lists to
 * PoiAdapter. A row click comes back through onPoiClick, which puts the poi's id and name into the
 * result intent and finishes. Destroying the activity cancels searchTask, the parent of every
 * search.
 */
package info.obvobex.driverapp.selectpoi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import info.obvobex.driverapp.R
import info.obvobex.driverapp.data.AppDb
import info.obvobex.driverapp.data.toLibPoi
import info.obvobex.driverapp.data.toLibPoiGroup
import info.obvobex.driverapp.logout.registerLogoutReceiver
import info.obvobex.driverapp.main.MainActivity
import info.obvobex.driverapp.models.DestinationPoi
import info.obvobex.lib.pois.models.Poi

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SelectPoiActivity : AppCompatActivity(), PoiAdapter.PoiClickListener {
    /**
     * Parent job of searchScope. Cancelling it in onDestroy stops any search still running, so its
     * results are never bound to views of a destroyed activity.
     */
    private val searchTask: CompletableJob = Job()
    private val searchScope = CoroutineScope(Dispatchers.Main + searchTask)
    /** The last search, cancelled by the next one so an older hint's results never replace its own */
    private var search: Job? = null
    /**
     * The activity serves as both the adapter's context and its click listener.
     */
    private val mAdapter = PoiAdapter(this, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_poi_for_driver)
        registerLogoutReceiver(this)

        findViewById<RecyclerView>(R.id.statesRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.statesRecyclerView).adapter = mAdapter

        findViewById<EditText>(R.id.edtSearchPoi).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Clearing the field starts no search, so the list keeps the results of the last
                // non-empty hint.
                if ((s?.length ?: 0) > 0)
                    launchSearchTask(s.toString())
            }
        })
        findViewById<ImageButton>(R.id.imgClose).setOnClickListener {
            finish()
        }
    }

    override fun onPoiClick(poi: Poi) {
        val intent = Intent()
        // A poi without a server id is returned with id -1.
        intent.putExtra(MainActivity.EXTRA_DESTINATION_POI, DestinationPoi(poi.serverId ?: -1L, poi.name))
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun launchSearchTask(hint: String) {
        search?.cancel()
        search = searchScope.launch {
            showProgress()
            // Both queries run off the main thread, and their results come back as a pair that is
            // split into two values here.
            val (pois, poiGroups) = withContext(Dispatchers.IO) {
                val db = AppDb.getInstance(this@SelectPoiActivity)
                // Wrapped in wildcards so the hint matches anywhere in the name
                val pois = db.poiDao().getPoisByHint("%$hint%").map { it.toLibPoi() }
                val groups = db.poiGroupDao().getPoiGroups().map { it.toLibPoiGroup() }
                pois to groups
            }
            // Runs only if this search was not cancelled while querying. After a cancel, the newer
            // search has already called showProgress and will hide the indicator itself.
            hideProgress()
            mAdapter.setItems(pois, poiGroups)
        }
    }

    private fun hideProgress() {
        findViewById<ProgressBar>(R.id.progressBarLoadingPois).visibility = View.GONE
        findViewById<ImageView>(R.id.imgSearchIcon).visibility = View.VISIBLE
    }

    private fun showProgress() {
        findViewById<ProgressBar>(R.id.progressBarLoadingPois).visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the icon's space in the layout while the spinner shows.
        findViewById<ImageView>(R.id.imgSearchIcon).visibility = View.INVISIBLE
    }

    override fun onDestroy() {
        // Cancelled before super.onDestroy so no search continues past teardown.
        searchTask.cancel()
        super.onDestroy()
    }
}
