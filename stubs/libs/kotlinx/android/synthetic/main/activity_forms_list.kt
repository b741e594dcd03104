// Stand-in for kotlin-android-extensions' synthetic views of layout activity_forms_list.
package kotlinx.android.synthetic.main.activity_forms_list

import android.app.Activity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import info.obvobex.driverapp.R

/**
 * Looks the view up on each access, whereas the real synthetic views cache it per Activity.
 */
val Activity.statesRecyclerView: RecyclerView get() = findViewById(R.id.statesRecyclerView)
val Activity.txtInspectionFormsEmpty: TextView get() = findViewById(R.id.txtInspectionFormsEmpty)
