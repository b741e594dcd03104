// Stand-in for kotlin-android-extensions' synthetic views of layout odometer_alert_dialog.
package kotlinx.android.synthetic.main.odometer_alert_dialog.view

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import info.obvobex.driverapp.R

val View.txtOdometerUnits: TextView get() = findViewById(R.id.txtOdometerUnits)
val View.txtUpdateError: TextView get() = findViewById(R.id.txtUpdateError)
val View.edtOdometer: EditText get() = findViewById(R.id.edtOdometer)
val View.photoLayout: FrameLayout get() = findViewById(R.id.photoLayout)
val View.btnUpdateOdometer: Button get() = findViewById(R.id.btnUpdateOdometer)
val View.btnCancel: Button get() = findViewById(R.id.btnCancel)
