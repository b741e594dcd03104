// Stand-in for kotlin-android-extensions' synthetic views of layout activity_splash.
package kotlinx.android.synthetic.main.activity_splash

import android.app.Activity
import android.widget.ProgressBar
import android.widget.TextView
import info.obvobex.driverapp.R

val Activity.txtProgressMessage: TextView get() = findViewById(R.id.txtProgressMessage)
val Activity.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
