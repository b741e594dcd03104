// Stand-in for kotlin-android-extensions' synthetic views of layout jobs_lib_activity_job.
package kotlinx.android.synthetic.main.jobs_lib_activity_job

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import info.obvobex.lib.jobs.R

/**
 * Every property here runs findViewById on each read, whereas the real kotlin-android-extensions
 * properties keep found views in a per-Activity cache. Code that reads these views repeatedly,
 * such as bottom-sheet or status updates, does a fresh tree search each time.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.jobs_lib_job_activity_layout: CoordinatorLayout get() = findViewById(R.id.jobs_lib_job_activity_layout)
val Activity.job_content: NestedScrollView get() = findViewById(R.id.job_content)
val Activity.job_objective: TextView get() = findViewById(R.id.job_objective)
val Activity.job_description: LinearLayout get() = findViewById(R.id.job_description)
val Activity.job_description_value: TextView get() = findViewById(R.id.job_description_value)
val Activity.job_location_address: TextView get() = findViewById(R.id.job_location_address)
val Activity.job_location_poi_name: TextView get() = findViewById(R.id.job_location_poi_name)
val Activity.job_location_directions: Button get() = findViewById(R.id.job_location_directions)
val Activity.contactLayout: LinearLayout get() = findViewById(R.id.contactLayout)
val Activity.job_contact_name: TextView get() = findViewById(R.id.job_contact_name)
val Activity.job_contact_email: TextView get() = findViewById(R.id.job_contact_email)
val Activity.job_contact_phone: TextView get() = findViewById(R.id.job_contact_phone)
val Activity.job_phone: Button get() = findViewById(R.id.job_phone)
val Activity.job_created_by_user: LinearLayout get() = findViewById(R.id.job_created_by_user)
val Activity.job_created_by_photo: ImageView get() = findViewById(R.id.job_created_by_photo)
val Activity.job_created_by_name: TextView get() = findViewById(R.id.job_created_by_name)
val Activity.job_created_by_phone_btn: Button get() = findViewById(R.id.job_created_by_phone_btn)
val Activity.job_type_layout: LinearLayout get() = findViewById(R.id.job_type_layout)
val Activity.datesLayout: LinearLayout get() = findViewById(R.id.datesLayout)
val Activity.job_day: TextView get() = findViewById(R.id.job_day)
val Activity.job_time_range: TextView get() = findViewById(R.id.job_time_range)
val Activity.job_time_duration: TextView get() = findViewById(R.id.job_time_duration)
val Activity.job_forms: LinearLayout get() = findViewById(R.id.job_forms)
val Activity.job_forms_title: TextView get() = findViewById(R.id.job_forms_title)
val Activity.job_forms_list: RecyclerView get() = findViewById(R.id.job_forms_list)
val Activity.status_bottom_sheet_chooser: RelativeLayout get() = findViewById(R.id.status_bottom_sheet_chooser)
val Activity.collapsed_view: LinearLayout get() = findViewById(R.id.collapsed_view)
val Activity.current_status_layout: LinearLayout get() = findViewById(R.id.current_status_layout)
val Activity.square_icon: ImageView get() = findViewById(R.id.square_icon)
val Activity.current_status: TextView get() = findViewById(R.id.current_status)
val Activity.expanded_view: ConstraintLayout get() = findViewById(R.id.expanded_view)
val Activity.statusRecyclerView: RecyclerView get() = findViewById(R.id.statusRecyclerView)
val Activity.completed_status_bottom_sheet: LinearLayout get() = findViewById(R.id.completed_status_bottom_sheet)
val Activity.completed_square_icon: ImageView get() = findViewById(R.id.completed_square_icon)
val Activity.completed_status: TextView get() = findViewById(R.id.completed_status)
val Activity.completed_status_datetime: TextView get() = findViewById(R.id.completed_status_datetime)
val Activity.statusProgressLayout: ProgressBar get() = findViewById(R.id.statusProgressLayout)
