// Stand-in for kotlin-android-extensions' synthetic views of layout activity_vehicle_side_inspection.
package kotlinx.android.synthetic.main.activity_vehicle_side_inspection

import android.app.Activity
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import info.obvobex.formslib.R
import info.obvobex.formslib.ui.DamageLevelSegmentedButtonGroup
import info.obvobex.formslib.ui.VehicleSideWithDamagesView

/**
 * Every read calls findViewById again, whereas the real synthetic properties keep found views in a
 * per-Activity cache.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.imgVehicleDamages: VehicleSideWithDamagesView get() = findViewById(R.id.imgVehicleDamages)
val Activity.txtDamageInstructions: TextView get() = findViewById(R.id.txtDamageInstructions)
val Activity.options_bottom_sheet: LinearLayout get() = findViewById(R.id.options_bottom_sheet)
val Activity.segmentedButtonGroup: DamageLevelSegmentedButtonGroup get() = findViewById(R.id.segmentedButtonGroup)
val Activity.edtComment: EditText get() = findViewById(R.id.edtComment)
val Activity.imgBtnTakePhoto: ImageView get() = findViewById(R.id.imgBtnTakePhoto)
val Activity.imgPhotoTaken: ImageView get() = findViewById(R.id.imgPhotoTaken)
