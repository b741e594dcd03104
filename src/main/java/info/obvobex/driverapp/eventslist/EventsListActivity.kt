/*
 * Shows the stored history events in a list with sticky headers, or a no-events text when there
 * are none. The view model supplies the events as LiveData, and each emission either hides the
 * list or hands the events to the adapter. Pull-to-refresh asks the view model to query again.
 * Tapping a refuel row loads that refuel off the main thread, then opens the entry screen with it.
 */
package info.obvobex.driverapp.eventslist

import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.brandongogetap.stickyheaders.StickyLayoutManager

import info.obvobex.driverapp.R
import info.obvobex.driverapp.data.HistoryEvent
import info.obvobex.driverapp.logout.registerLogoutReceiver
import info.obvobex.lib.refuels.ui.EntryActivity
import info.obvobex.lib.refuels.ui.RefuelFormActivity

import kotlinx.android.synthetic.main.activity_events_list.*

import org.jetbrains.anko.startActivity

class EventsListActivity : AppCompatActivity(), HistoryEventAdapter.ItemClickListener {
    private val adapter = HistoryEventAdapter(this, this)
    private lateinit var viewModel: EventsListViewModel

    /**
     * The adapter calls this for refuel rows. The refuel is looked up by the event's id, and the
     * screen opens from the callback, which runs on the main thread, with the refuel passed as an
     * extra.
     */
    override fun clickedRefuelItem(event: HistoryEvent) {
        viewModel.retrieveRefuel(event.id) { refuel ->
            startActivity<EntryActivity>(RefuelFormActivity.EXTRA_REFUEL to refuel)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_events_list)
        registerLogoutReceiver(this)

        supportActionBar?.title = getString(R.string.history)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        with(statesRecyclerView) {
            // The layout manager gets the same adapter instance as the list itself, because it
            // asks that adapter which rows are headers.
            layoutManager = StickyLayoutManager(
                this@EventsListActivity,
                this@EventsListActivity.adapter
            ).apply { elevateHeaders(true) }
            adapter = this@EventsListActivity.adapter
        }
        // The lambda reads viewModel only when the user swipes, so viewModel can be assigned after
        // this listener is set.
        swipeRefreshLayout.setOnRefreshListener { viewModel.refreshList() }
        setUpViewModels()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setUpViewModels() {
        viewModel = ViewModelProviders.of(this).get(EventsListViewModel::class.java)
        viewModel.list.observe(this, Observer { populateList(it) })
        // A null value counts as not refreshing.
        viewModel.showRefresh.observe(this, Observer { swipeRefreshLayout.isRefreshing = it == true })
    }

    private fun populateList(events: List<HistoryEvent>?) {
        // When the events are null or empty, setData is not called, so the hidden adapter keeps
        // whatever rows it showed before.
        if (events.isNullOrEmpty()) {
            txtNoEvents.visibility = View.VISIBLE
            statesRecyclerView.visibility = View.GONE
        } else {
            txtNoEvents.visibility = View.GONE
            statesRecyclerView.visibility = View.VISIBLE
            adapter.setData(events)
        }
    }
}
