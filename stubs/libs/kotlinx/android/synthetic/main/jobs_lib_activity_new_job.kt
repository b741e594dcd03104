// Stand-in for kotlin-android-extensions' synthetic views of layout jobs_lib_activity_new_job.
package kotlinx.android.synthetic.main.jobs_lib_activity_new_job

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.hbb20.CountryCodePicker
import info.obvobex.lib.jobs.R

/**
 * Each property calls findViewById on every read, whereas the real synthetic properties cache
 * found views per Activity. Repeated reads while filling in the form therefore search the view
 * tree again each time.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.edtJobName: EditText get() = findViewById(R.id.edtJobName)
val Activity.txtTitleRequired: TextView get() = findViewById(R.id.txtTitleRequired)
val Activity.edtJobDescription: EditText get() = findViewById(R.id.edtJobDescription)
val Activity.new_job_select_job_type_layout: LinearLayout get() = findViewById(R.id.new_job_select_job_type_layout)
val Activity.new_job_type_label: TextView get() = findViewById(R.id.new_job_type_label)
val Activity.new_job_type_text: TextView get() = findViewById(R.id.new_job_type_text)
val Activity.new_job_type_remove_icon: ImageView get() = findViewById(R.id.new_job_type_remove_icon)
val Activity.new_job_select_job_status_layout: LinearLayout get() = findViewById(R.id.new_job_select_job_status_layout)
val Activity.new_job_status_icon: ImageView get() = findViewById(R.id.new_job_status_icon)
val Activity.new_job_status_text: TextView get() = findViewById(R.id.new_job_status_text)
val Activity.new_job_status_arrow_icon: ImageView get() = findViewById(R.id.new_job_status_arrow_icon)
val Activity.startDateLayout: LinearLayout get() = findViewById(R.id.startDateLayout)
val Activity.txtDate: TextView get() = findViewById(R.id.txtDate)
val Activity.startHourLayout: LinearLayout get() = findViewById(R.id.startHourLayout)
val Activity.labelStartHour: TextView get() = findViewById(R.id.labelStartHour)
val Activity.txtStartHour: TextView get() = findViewById(R.id.txtStartHour)
val Activity.imgBtnRemoveHours: ImageButton get() = findViewById(R.id.imgBtnRemoveHours)
val Activity.endHourLayout: LinearLayout get() = findViewById(R.id.endHourLayout)
val Activity.txtEndHour: TextView get() = findViewById(R.id.txtEndHour)
val Activity.txtDuration: TextView get() = findViewById(R.id.txtDuration)
val Activity.txtTimeError: TextView get() = findViewById(R.id.txtTimeError)
val Activity.recurrenceLayout: LinearLayout get() = findViewById(R.id.recurrenceLayout)
val Activity.new_job_recurrence_text: TextView get() = findViewById(R.id.new_job_recurrence_text)
val Activity.new_job_remove_recurrence_icon: ImageView get() = findViewById(R.id.new_job_remove_recurrence_icon)
val Activity.selectPoiLayout: LinearLayout get() = findViewById(R.id.selectPoiLayout)
val Activity.txtCompleteInAnyPlace: TextView get() = findViewById(R.id.txtCompleteInAnyPlace)
val Activity.poiLayout: LinearLayout get() = findViewById(R.id.poiLayout)
val Activity.job_new_address_input: EditText get() = findViewById(R.id.job_new_address_input)
val Activity.job_contact_name_input: EditText get() = findViewById(R.id.job_contact_name_input)
val Activity.job_contact_email_input: EditText get() = findViewById(R.id.job_contact_email_input)
val Activity.job_new_phone_prefix: CountryCodePicker get() = findViewById(R.id.job_new_phone_prefix)
val Activity.job_new_phone_input: EditText get() = findViewById(R.id.job_new_phone_input)
val Activity.job_phone_from_contact_button: Button get() = findViewById(R.id.job_phone_from_contact_button)
val Activity.addFormLayout: Button get() = findViewById(R.id.addFormLayout)
val Activity.formsRecyclerView: RecyclerView get() = findViewById(R.id.formsRecyclerView)
