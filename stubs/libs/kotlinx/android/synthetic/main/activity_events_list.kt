// Stand-in for kotlin-android-extensions' synthetic views of layout activity_events_list.
package kotlinx.android.synthetic.main.activity_events_list

import android.app.Activity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import info.obvobex.driverapp.R

/**
 * Finds the view anew on every access, whereas the real synthetic views cache it per Activity.
 */
val Activity.statesRecyclerView: RecyclerView get() = findViewById(R.id.statesRecyclerView)
val Activity.swipeRefreshLayout: SwipeRefreshLayout get() = findViewById(R.id.swipeRefreshLayout)
val Activity.txtNoEvents: TextView get() = findViewById(R.id.txtNoEvents)
