/*
 * Checks that a vehicle side's damages reach VehicleSideDamageActivity through its intent extras
 * and are drawn exactly once. The extras are built with Anko's intent helper, written to a Parcel
 * and read back into a new Bundle before the activity is built. That way the side, damage list and
 * vehicle type must all survive parcelling. The activity is then recreated to confirm the damage
 * view does not gain duplicates.
 */
package info.obvobex.formslib.wizard

import android.os.Parcel

import info.obvobex.formslib.R
import info.obvobex.formslib.ui.DamageInfo
import info.obvobex.formslib.ui.VehicleSideWithDamagesView
import info.obvobex.formslib.ui.VehicleType
import info.obvobex.formslib.wizard.model.VehicleSide
import info.obvobex.formslib.wizard.ui.VehicleSideDamageActivity

import org.jetbrains.anko.internals.AnkoInternals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VehicleSideDamageActivityTest {

    @Test
    fun aSidesDamagesArriveThroughAParcelAndAreShownOnceAfterRotation() {
        // as VehicleDamageFragment sends them, then parcelled as between processes
        val sent = AnkoInternals.createIntent(
            RuntimeEnvironment.getApplication(), VehicleSideDamageActivity::class.java,
            arrayOf(
                "extra_side" to VehicleSide.LEFT,
                "extra_damages" to arrayListOf(DamageInfo(2, 0.25f, 0.5f, "dent")),
                "extra_vehicle_type" to VehicleType.CAR
            )
        )
        // The extras are written to a parcel and the read position rewound. They are then read
        // back with the test's class loader, so the DamageInfo items are rebuilt from the parcel
        // rather than shared as objects.
        val parcel = Parcel.obtain()
        sent.extras!!.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // replaceExtras swaps in the rebuilt bundle, and the parcel is recycled once it has been
        // read.
        val intent = sent.replaceExtras(parcel.readBundle(javaClass.classLoader))
        parcel.recycle()

        // The activity is made visible so its damage view is laid out before it is read.
        val controller = Robolectric.buildActivity(VehicleSideDamageActivity::class.java, intent).setup().visible()
        idle()
        fun damages() = controller.get().findViewById<VehicleSideWithDamagesView>(R.id.imgVehicleDamages).getDamages()
        // One damage is expected, with the same id, relative coordinates and label as sent.
        assertEquals(listOf(DamageInfo(2, 0.25f, 0.5f, "dent")), damages())

        controller.recreate()
        idle()
        // After recreation the view still holds one damage rather than two.
        assertEquals(1, damages().size)
    }
}
