/*
 * Lets the user record damages for each side of a vehicle through tappable thumbnails, one per
 * side. The fragment keeps a per-side map that is restored from saved state in onCreate, merged
 * with the page's stored JSON response in onInitialised, and drawn onto the thumbnails in
 * onViewCreated. Tapping a thumbnail opens VehicleSideDamageActivity for that side. The result
 * comes back through onActivityResult, which updates the map, writes the whole map back to the
 * page as JSON and redraws that side. Motorcycles show only the left and right thumbnails.
 */
package info.obvobex.formslib.wizard.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.google.gson.Gson

import info.obvobex.formslib.R
import info.obvobex.formslib.ui.DamageInfo
import info.obvobex.formslib.ui.VehicleType
import info.obvobex.formslib.wizard.model.VehicleDamagePage
import info.obvobex.formslib.wizard.model.VehicleSide
import info.obvobex.formslib.wizard.model.toVehicleSide

import java.io.Serializable

import kotlinx.android.synthetic.main.fragment_vehicle_damage.*

import org.jetbrains.anko.intentFor

class VehicleDamageFragment : BaseFragment<VehicleDamagePage>() {

    /**
     * Set from the fragment arguments in onCreate; it chooses the thumbnail drawables and whether
     * the top and front/back buttons appear.
     */
    private var vehicleType = VehicleType.CAR
    /**
     * Holds one entry per side. After an edit in addOrReplaceDamages, a side with no damages has
     * no entry. It is saved in instance state and also sent to the page as JSON.
     */
    private val responseMap = HashMap<VehicleSide, List<DamageInfo>>()

    override fun getItemViewId(): Int =
        R.layout.fragment_vehicle_damage

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast holds because onSaveInstanceState stores this HashMap under the same key.
        savedInstanceState?.getSerializable(STATE_DAMAGES)?.let {
            responseMap.putAll(it as Map<VehicleSide, List<DamageInfo>>)
        }
        arguments?.let {
            // Falls back to CAR when the argument is missing or null.
            vehicleType = it.getSerializable(ARG_VEHICLE_TYPE) as VehicleType? ?: VehicleType.CAR
        }
    }

    override fun onInitialised() {
        super.onInitialised()

        // Malformed JSON yields null, so nothing is merged. String keys become sides, and for the
        // same side they overwrite entries restored in onCreate.
        val map = page.responseValue.parseDamagesMap()
        map?.keys?.forEach {
            val side = it.toVehicleSide()
            map[it]?.let { damages -> responseMap[side] = damages }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A null or empty page title falls back to the default question text.
        txtTitle.text = page.title?.takeIf { it.isNotEmpty() } ?: getString(R.string.vehicle_damages_question)
        imgBtnVehicleLeft.setImageResource(getVehicleImageResourceId(VehicleSide.LEFT))
        imgBtnVehicleLeft.setOnClickListener { launchLeftSideDamage() }
        imgBtnVehicleRight.setImageResource(getVehicleImageResourceId(VehicleSide.RIGHT))
        imgBtnVehicleRight.setOnClickListener { launchRightSideDamage() }

        if (vehicleType == VehicleType.MOTORCYCLE) {
            imgBtnVehicleTop.visibility = View.GONE
            imgBtnVehicleFrontBack.visibility = View.GONE
        } else {
            imgBtnVehicleTop.setImageResource(getVehicleImageResourceId(VehicleSide.TOP))
            imgBtnVehicleTop.setOnClickListener { launchTopSideDamage() }
            imgBtnVehicleFrontBack.setImageResource(getVehicleImageResourceId(VehicleSide.FRONT_BACK))
            imgBtnVehicleFrontBack.setOnClickListener { launchFrontBackSideDamage() }
        }

        // Draws every stored side's damages onto that side's button.
        responseMap.forEach { (side, damages) ->
            when (side) {
                VehicleSide.LEFT -> imgBtnVehicleLeft.setDamages(damages)
                VehicleSide.RIGHT -> imgBtnVehicleRight.setDamages(damages)
                VehicleSide.TOP -> imgBtnVehicleTop.setDamages(damages)
                VehicleSide.FRONT_BACK -> imgBtnVehicleFrontBack.setDamages(damages)
            }
        }
    }

    /**
     * Builds a drawable name "thumb_<type>_<side>" at runtime. Android's getIdentifier returns 0
     * when no such drawable exists.
     */
    private fun getVehicleImageResourceId(side: VehicleSide): Int {
        val resourceName = "thumb_${vehicleType.toVehicleResourceName()}_${side.resourceName()}"
        return resources.getIdentifier(resourceName, "drawable", requireContext().packageName)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable(STATE_DAMAGES, responseMap)
    }

    private fun launchLeftSideDamage() = launchSideDamage(VehicleSide.LEFT)

    private fun launchRightSideDamage() = launchSideDamage(VehicleSide.RIGHT)

    private fun launchTopSideDamage() = launchSideDamage(VehicleSide.TOP)

    private fun launchFrontBackSideDamage() = launchSideDamage(VehicleSide.FRONT_BACK)

    /**
     * Sends the side's current damages, or null when the side has none, so the editor starts from
     * them. The result is matched by REQUEST_CODE_SIDE_DAMAGE.
     */
    private fun launchSideDamage(side: VehicleSide) {
        val intent = requireActivity().intentFor<VehicleSideDamageActivity>(
            VehicleSideDamageActivity.EXTRA_SIDE to side,
            VehicleSideDamageActivity.EXTRA_DAMAGES to responseMap[side],
            VehicleSideDamageActivity.EXTRA_VEHICLE_TYPE to vehicleType
        )
        startActivityForResult(intent, REQUEST_CODE_SIDE_DAMAGE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Cancelled results and other request codes are ignored, and both result extras must be
        // present.
        if (requestCode == REQUEST_CODE_SIDE_DAMAGE && resultCode == Activity.RESULT_OK) {
            val side: VehicleSide? = data?.getSerializableExtra(VehicleSideDamageActivity.RESULT_EXTRA_SIDE) as VehicleSide?
            val damages: List<DamageInfo>? = data?.getParcelableArrayListExtra(VehicleSideDamageActivity.RESULT_EXTRA_DAMAGES)

            if (damages != null && side != null) {
                addOrReplaceDamages(side, damages)
            }
        }
    }

    private fun addOrReplaceDamages(side: VehicleSide, damages: List<DamageInfo>) {
        // An empty list removes the side, so the saved JSON omits it, while the button below still
        // gets the empty list and shows no damages.
        if (damages.isEmpty()) {
            responseMap.remove(side)
        } else {
            responseMap[side] = damages
        }

        // The whole map is rewritten after each edit, so the page response stays in the form
        // parseDamagesMap reads in onInitialised.
        page.setResponse(Gson().toJson(responseMap))
        when (side) {
            VehicleSide.LEFT -> imgBtnVehicleLeft.setDamages(damages)
            VehicleSide.RIGHT -> imgBtnVehicleRight.setDamages(damages)
            VehicleSide.TOP -> imgBtnVehicleTop.setDamages(damages)
            VehicleSide.FRONT_BACK -> imgBtnVehicleFrontBack.setDamages(damages)
        }
    }

    companion object {

        private const val STATE_DAMAGES = "state_damages"
        private const val REQUEST_CODE_SIDE_DAMAGE = 1
        private const val ARG_VEHICLE_TYPE = "key_vehicle_type"

        /**
         * Puts the key under ARG_KEY, and puts the vehicle type where onCreate reads it back.
         */
        fun create(key: String, vehicleType: VehicleType): VehicleDamageFragment = VehicleDamageFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_KEY, key)
                putSerializable(ARG_VEHICLE_TYPE, vehicleType as Serializable)
            }
        }
    }

}
