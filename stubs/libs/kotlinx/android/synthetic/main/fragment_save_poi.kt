// Stand-in for kotlin-android-extensions' synthetic views of layout fragment_save_poi.
package kotlinx.android.synthetic.main.fragment_save_poi

import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import info.obvobex.lib.pois.R

/**
 * view!! throws NullPointerException when the fragment has no view, either before onCreateView
 * returns or after onDestroyView, whereas the real synthetic property gives null. Found views are
 * not cached here either.
 */
val Fragment.toolbar: Toolbar get() = view!!.findViewById(R.id.toolbar)
val Fragment.edtRefPointName: EditText get() = view!!.findViewById(R.id.edtRefPointName)
val Fragment.edtRefPointContact: EditText get() = view!!.findViewById(R.id.edtRefPointContact)
val Fragment.edtRefPointRemoteId: EditText get() = view!!.findViewById(R.id.edtRefPointRemoteId)
val Fragment.btnSaveRefPoint: Button get() = view!!.findViewById(R.id.btnSaveRefPoint)
val Fragment.btnAddContact: Button get() = view!!.findViewById(R.id.btnAddContact)
val Fragment.groupLayout: LinearLayout get() = view!!.findViewById(R.id.groupLayout)
val Fragment.poi_group_layout: FrameLayout get() = view!!.findViewById(R.id.poi_group_layout)
val Fragment.img_poi_group_icon: ImageView get() = view!!.findViewById(R.id.img_poi_group_icon)
val Fragment.txtGeofenceGroup: TextView get() = view!!.findViewById(R.id.txtGeofenceGroup)
val Fragment.btnChangeGeofenceGroup: Button get() = view!!.findViewById(R.id.btnChangeGeofenceGroup)
val Fragment.btnAssignGeofenceGroup: Button get() = view!!.findViewById(R.id.btnAssignGeofenceGroup)
val Fragment.poiImages: ViewPager2 get() = view!!.findViewById(R.id.poiImages)
val Fragment.poiImageAdd: Button get() = view!!.findViewById(R.id.poiImageAdd)
val Fragment.poiImagePrev: Button get() = view!!.findViewById(R.id.poiImagePrev)
val Fragment.poiImageNext: Button get() = view!!.findViewById(R.id.poiImageNext)
