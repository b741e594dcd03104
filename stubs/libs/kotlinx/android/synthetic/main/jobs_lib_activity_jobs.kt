// Stand-in for kotlin-android-extensions' synthetic views of layout jobs_lib_activity_jobs.
package kotlinx.android.synthetic.main.jobs_lib_activity_jobs

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.tabs.TabLayout
import info.obvobex.lib.jobs.R

/**
 * Looks the view up on each access, whereas the real synthetic views cache it per Activity.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.tabs: TabLayout get() = findViewById(R.id.tabs)
val Activity.viewPager: ViewPager get() = findViewById(R.id.viewPager)
val Activity.fab: ExtendedFloatingActionButton get() = findViewById(R.id.fab)
