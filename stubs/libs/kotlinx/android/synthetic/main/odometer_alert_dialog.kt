// Stand-in for kotlin-android-extensions' synthetic views of layout odometer_alert_dialog.
package kotlinx.android.synthetic.main.odometer_alert_dialog

import android.app.Dialog
import android.widget.ImageView
import info.obvobex.driverapp.R

val Dialog.imgOdometer: ImageView get() = findViewById(R.id.imgOdometer)
