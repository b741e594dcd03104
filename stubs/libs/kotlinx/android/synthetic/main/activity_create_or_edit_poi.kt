// Stand-in for kotlin-android-extensions' synthetic views of layout activity_create_or_edit_poi.
package kotlinx.android.synthetic.main.activity_create_or_edit_poi

import android.app.Activity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import info.obvobex.lib.pois.R

/**
 * Looks the view up on every access, where the plugin's synthetics cache it per activity after the
 * first.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.tabs: TabLayout get() = findViewById(R.id.tabs)
val Activity.container: FrameLayout get() = findViewById(R.id.container)
val Activity.saveRefPointBottomBar: LinearLayout get() = findViewById(R.id.saveRefPointBottomBar)
val Activity.radiusLayout: LinearLayout get() = findViewById(R.id.radiusLayout)
val Activity.txtRadiusNumber: TextView get() = findViewById(R.id.txtRadiusNumber)
val Activity.btnRadiusUp: Button get() = findViewById(R.id.btnRadiusUp)
val Activity.btnRadiusDown: Button get() = findViewById(R.id.btnRadiusDown)
val Activity.btnCircular: Button get() = findViewById(R.id.btnCircular)
val Activity.btnPolygonal: Button get() = findViewById(R.id.btnPolygonal)
val Activity.txtInstructions: TextView get() = findViewById(R.id.txtInstructions)
