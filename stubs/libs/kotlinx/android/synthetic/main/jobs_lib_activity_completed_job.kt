// Stand-in for kotlin-android-extensions' synthetic views of layout jobs_lib_activity_completed_job.
package kotlinx.android.synthetic.main.jobs_lib_activity_completed_job

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import info.obvobex.lib.jobs.R

/**
 * Each property searches the view tree on every read, whereas the real synthetic views are cached
 * per Activity after the first lookup.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.txtJobId: TextView get() = findViewById(R.id.txtJobId)
val Activity.txtJobObjective: TextView get() = findViewById(R.id.txtJobObjective)
val Activity.closedIndicatorLayout: LinearLayout get() = findViewById(R.id.closedIndicatorLayout)
val Activity.imgCheck: ImageView get() = findViewById(R.id.imgCheck)
val Activity.txtJobCompletedDate: TextView get() = findViewById(R.id.txtJobCompletedDate)
val Activity.datesLayout: LinearLayout get() = findViewById(R.id.datesLayout)
val Activity.job_day: TextView get() = findViewById(R.id.job_day)
val Activity.job_time_range: TextView get() = findViewById(R.id.job_time_range)
val Activity.job_time_duration: TextView get() = findViewById(R.id.job_time_duration)
val Activity.poiSeparator: View get() = findViewById(R.id.poiSeparator)
val Activity.poiLayout: LinearLayout get() = findViewById(R.id.poiLayout)
val Activity.imgTack: ImageView get() = findViewById(R.id.imgTack)
val Activity.txtPoiName: TextView get() = findViewById(R.id.txtPoiName)
val Activity.txtFormsLabel: TextView get() = findViewById(R.id.txtFormsLabel)
val Activity.formsRecyclerView: RecyclerView get() = findViewById(R.id.formsRecyclerView)
