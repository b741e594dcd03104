// Stand-in for kotlin-android-extensions' synthetic views of layout fragment_vehicle_damage.
package kotlinx.android.synthetic.main.fragment_vehicle_damage

import android.widget.TextView
import androidx.fragment.app.Fragment
import info.obvobex.formslib.R
import info.obvobex.formslib.ui.VehicleSideThumbnailView

/**
 * view!! throws when the fragment has no view, whereas the real synthetic property gives null, and
 * nothing is cached.
 */
val Fragment.txtTitle: TextView get() = view!!.findViewById(R.id.txtTitle)
val Fragment.imgBtnVehicleLeft: VehicleSideThumbnailView get() = view!!.findViewById(R.id.imgBtnVehicleLeft)
val Fragment.imgBtnVehicleRight: VehicleSideThumbnailView get() = view!!.findViewById(R.id.imgBtnVehicleRight)
val Fragment.imgBtnVehicleTop: VehicleSideThumbnailView get() = view!!.findViewById(R.id.imgBtnVehicleTop)
val Fragment.imgBtnVehicleFrontBack: VehicleSideThumbnailView get() = view!!.findViewById(R.id.imgBtnVehicleFrontBack)
