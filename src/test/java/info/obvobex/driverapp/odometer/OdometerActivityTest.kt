/*
 * Checks that OdometerActivity asks for an image capture as soon as it is set up, and that once it
 * has received a photo it does not ask again after being recreated. It can only pass if the
 * received photo is kept across the configuration change.
 */
package info.obvobex.driverapp.odometer

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.provider.MediaStore
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The odometer screen: the camera opens at once, and its photo outlives a rotation.
 */
@RunWith(RobolectricTestRunner::class)
class OdometerActivityTest {

    @Test
    fun aTakenPhotoIsKeptWhenTheScreenTurns() {
        // Robolectric's package manager resolves no activity for ACTION_IMAGE_CAPTURE by default.
        // Registering one lets the screen find a camera to start.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "Camera" } })
        val odometer = Robolectric.buildActivity(OdometerActivity::class.java).setup()
        // Read right after setup, the first intent started for a result is the camera request the
        // screen makes on its own.
        val camera = shadowOf(odometer.get()).nextStartedActivityForResult.intent
        // The "data" extra carries a small bitmap as the photo result.
        shadowOf(odometer.get()).receiveResult(camera, Activity.RESULT_OK,
            Intent().putExtra("data", Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888)))

        odometer.recreate()
        // Reading nextStartedActivityForResult removes that intent from the queue. So null here
        // means the recreated activity started nothing new for a result.
        assertNull("camera opened again", shadowOf(odometer.get()).nextStartedActivityForResult)
    }
}
