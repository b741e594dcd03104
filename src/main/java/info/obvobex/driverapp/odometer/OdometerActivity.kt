/*
 * Lets the driver photograph the odometer and pre-fills the reading field with text recognized in
 * that photo. On a fresh start, or after a restore where no photo was taken yet, the camera opens
 * at once, and tapping the photo area opens it again. A successful capture shows the thumbnail and
 * passes the bitmap to on-device text recognition, which writes the recognized text into the edit
 * field on success. The pictureTaken flag is kept in saved state so that a recreated screen does
 * not reopen the camera once a photo exists.
 */
package info.obvobex.driverapp.odometer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage

import info.obvobex.driverapp.R
import info.obvobex.driverapp.logout.registerLogoutReceiver

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class OdometerActivity : AppCompatActivity() {

    companion object {
        private const val REQUEST_IMAGE_CAPTURE = 1
        private const val STATE_PICTURE_TAKEN = "state_picture_taken"
    }

    private var pictureTaken = false
    private val job = Job()
    private val uiScope = CoroutineScope(Dispatchers.Main + job)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_odometer)
        registerLogoutReceiver(this)
        // A restored bundle with pictureTaken true opens no camera. A restored bundle without a
        // photo, or a null bundle through the elvis branch, opens it.
        savedInstanceState?.let {
            pictureTaken = it.getBoolean(STATE_PICTURE_TAKEN)
            if (!pictureTaken) {
                dispatchTakePictureIntent()
            }
        } ?: dispatchTakePictureIntent()


        findViewById<FrameLayout>(R.id.photoLayout).setOnClickListener { dispatchTakePictureIntent() }

    }

    private fun dispatchTakePictureIntent() {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            takePictureIntent.resolveActivity(packageManager)?.also {
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // Only the small thumbnail in the data extra is used because no output file is
            // requested; a result without extras is ignored.
            data?.extras?.let {
                pictureTaken = true
                val bitmap = it.get("data") as Bitmap
                findViewById<ImageView>(R.id.imgOdometer).setImageBitmap(bitmap)
                launchOcrOnImage(bitmap)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_PICTURE_TAKEN, pictureTaken)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Launches OCR request to FirebaseML Kit.
     */
    private fun launchOcrOnImage(bitmap: Bitmap) {
        val image = FirebaseVisionImage.fromBitmap(bitmap)
        val textRecognizer = FirebaseVision.getInstance().onDeviceTextRecognizer

        // Recognition runs asynchronously; on success the whole recognized text replaces the field
        // content, and on failure the field stays unchanged.
        textRecognizer
            .processImage(image)
            .addOnSuccessListener {
                findViewById<EditText>(R.id.edtOdometer).setText(it.text)
            }
            .addOnFailureListener {
                // OCR failures are ignored
            }
    }

    private suspend fun doOcr(bitmap: Bitmap) {
        withContext(Dispatchers.IO) {
            val image = FirebaseVisionImage.fromBitmap(bitmap)
            val textRecognizer = FirebaseVision.getInstance().onDeviceTextRecognizer

            textRecognizer
                .processImage(image)
                .addOnSuccessListener {
                    // Result is not used
                }
                .addOnFailureListener {
                    // OCR failures are ignored
                }
        }
    }
}
