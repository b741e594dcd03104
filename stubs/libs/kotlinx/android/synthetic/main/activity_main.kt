// Stand-in for kotlin-android-extensions' synthetic views of layout activity_main.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import info.obvobex.driverapp.R

/**
 * Each property here calls findViewById on every read and keeps no per-Activity view cache, unlike
 * the real kotlin-android-extensions properties. A read inside a loop or a bind therefore repeats
 * the search of the view tree each time.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.swipeRefreshLayout: SwipeRefreshLayout get() = findViewById(R.id.swipeRefreshLayout)
val Activity.mainScrollView: NestedScrollView get() = findViewById(R.id.mainScrollView)
val Activity.upperBannerSpace: View get() = findViewById(R.id.upperBannerSpace)
val Activity.progressBarUpdate: ProgressBar get() = findViewById(R.id.progressBarUpdate)
val Activity.txtNoVehicleAssigned: TextView get() = findViewById(R.id.txtNoVehicleAssigned)
val Activity.inspectionFormLayout: LinearLayout get() = findViewById(R.id.inspectionFormLayout)
val Activity.vehicleCard: CardView get() = findViewById(R.id.vehicleCard)
val Activity.imgPhoto: ImageView get() = findViewById(R.id.imgPhoto)
val Activity.txtDescription: TextView get() = findViewById(R.id.txtDescription)
val Activity.txtLicencePlate: TextView get() = findViewById(R.id.txtLicencePlate)
val Activity.txtDetails: TextView get() = findViewById(R.id.txtDetails)
val Activity.txtOdometerLabel: TextView get() = findViewById(R.id.txtOdometerLabel)
val Activity.txtOdometer: TextView get() = findViewById(R.id.txtOdometer)
val Activity.editOdometerLayout: FrameLayout get() = findViewById(R.id.editOdometerLayout)
val Activity.btnEditOdometer: Button get() = findViewById(R.id.btnEditOdometer)
val Activity.odometerProgress: ProgressBar get() = findViewById(R.id.odometerProgress)
val Activity.refuelLayout: LinearLayout get() = findViewById(R.id.refuelLayout)
val Activity.cargoCard: CardView get() = findViewById(R.id.cargoCard)
val Activity.volumeLayout: LinearLayout get() = findViewById(R.id.volumeLayout)
val Activity.txtVolumeUnitsLabel: TextView get() = findViewById(R.id.txtVolumeUnitsLabel)
val Activity.txtEstimatedVolume: TextView get() = findViewById(R.id.txtEstimatedVolume)
val Activity.seekBarVolume: SeekBar get() = findViewById(R.id.seekBarVolume)
val Activity.weightLayout: LinearLayout get() = findViewById(R.id.weightLayout)
val Activity.txtEstimatedWeight: TextView get() = findViewById(R.id.txtEstimatedWeight)
val Activity.seekBarWeight: SeekBar get() = findViewById(R.id.seekBarWeight)
val Activity.destinationCard: CardView get() = findViewById(R.id.destinationCard)
val Activity.chooseDestinationLayout: LinearLayout get() = findViewById(R.id.chooseDestinationLayout)
val Activity.txtDestinationSelector: TextView get() = findViewById(R.id.txtDestinationSelector)
val Activity.fabDirections: FloatingActionButton get() = findViewById(R.id.fabDirections)
val Activity.routeLayout: LinearLayout get() = findViewById(R.id.routeLayout)
val Activity.txtRouteName: TextView get() = findViewById(R.id.txtRouteName)
val Activity.txtRouteType: TextView get() = findViewById(R.id.txtRouteType)
val Activity.txtRouteDestinationTitle: TextView get() = findViewById(R.id.txtRouteDestinationTitle)
val Activity.txtPoiInRouteDestination: TextView get() = findViewById(R.id.txtPoiInRouteDestination)
val Activity.fabDirectionsForRoute: FloatingActionButton get() = findViewById(R.id.fabDirectionsForRoute)
val Activity.btnSeeRoute: Button get() = findViewById(R.id.btnSeeRoute)
val Activity.jobsCard: CardView get() = findViewById(R.id.jobsCard)
val Activity.txtCompletedJobsDescription: TextView get() = findViewById(R.id.txtCompletedJobsDescription)
val Activity.jobsProgress: ProgressBar get() = findViewById(R.id.jobsProgress)
val Activity.newAssignedVehicleLayout: LinearLayout get() = findViewById(R.id.newAssignedVehicleLayout)
val Activity.btnFillLater: Button get() = findViewById(R.id.btnFillLater)
val Activity.btnFillInspection: Button get() = findViewById(R.id.btnFillInspection)
val Activity.statesBottomSheetLayout: LinearLayout get() = findViewById(R.id.statesBottomSheetLayout)
val Activity.btnBack: ImageButton get() = findViewById(R.id.btnBack)
val Activity.stateIcon: FrameLayout get() = findViewById(R.id.stateIcon)
val Activity.imgStateColor: ImageView get() = findViewById(R.id.imgStateColor)
val Activity.txtStateName: TextView get() = findViewById(R.id.txtStateName)
val Activity.txtChangeState: TextView get() = findViewById(R.id.txtChangeState)
val Activity.imgTimerIcon: ImageView get() = findViewById(R.id.imgTimerIcon)
val Activity.txtTimer: TextView get() = findViewById(R.id.txtTimer)
val Activity.progressState: ProgressBar get() = findViewById(R.id.progressState)
val Activity.btnStop: Button get() = findViewById(R.id.btnStop)
val Activity.imgBtnStateBottomSheetChevron: ImageButton get() = findViewById(R.id.imgBtnStateBottomSheetChevron)
val Activity.stateBarShadow: View get() = findViewById(R.id.stateBarShadow)
val Activity.statesRecyclerView: RecyclerView get() = findViewById(R.id.statesRecyclerView)
