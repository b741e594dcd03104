/*
 * Captures a photo through the camera app into a file this activity creates, runs on-device text
 * recognition on the decoded bitmap and puts the text into the editable field. The photo's uri and
 * path are kept in the saved state, because the camera result can arrive after the activity has
 * been recreated. The scan type only chooses the title, and Done returns only text that is not
 * blank.
 */
package info.obvobex.formslib.ui

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage

import info.obvobex.formslib.R
import info.obvobex.formslib.utils.ImageUtils

import java.io.IOException

/**
 * Reads the machine-readable lines of an ID card: the driver takes a picture of them, which text
 * recognition reads into the field, or types them. Done returns the text as RESULT_OK with the
 * extra [RESULT_SCANNED_ID]. The caller has asked for the camera permission.
 */
class ScanIdActivity : AppCompatActivity() {

    /**
     * The camera app writes to photoUri, and photoPath lets ImageUtils read the file directly;
     * both are set before the camera starts.
     */
    private var photoUri: Uri? = null
    private var photoPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_id)
        setTitle(
            when (intent.getSerializableExtra(EXTRA_SCAN_TYPE) as ScanIdBuilder.ScanType?) {
                ScanIdBuilder.ScanType.SV -> R.string.id_sv
                else -> R.string.id_gt
            }
        )
        // Without restoring these, a result delivered to a recreated activity would have no file
        // to read.
        savedInstanceState?.let {
            photoUri = it.getParcelable(STATE_PHOTO_URI)
            photoPath = it.getString(STATE_PHOTO_PATH)
        }

        findViewById<Button>(R.id.btnTakePicture).setOnClickListener { takePicture() }
        findViewById<Button>(R.id.btnDone).setOnClickListener {
            val text = findViewById<EditText>(R.id.edtScannedText).text.toString()
            // With blank text the button does nothing and the screen stays open.
            if (text.isNotBlank()) {
                setResult(RESULT_OK, Intent().putExtra(RESULT_SCANNED_ID, text))
                finish()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(STATE_PHOTO_URI, photoUri)
        outState.putString(STATE_PHOTO_PATH, photoPath)
    }

    private fun takePicture() {
        try {
            val file = ImageUtils.createImageFile(this)
            photoPath = file.absolutePath
            // getUriForFile only accepts an authority that a declared FileProvider serves; the
            // content uri lets the camera app write into the app's own file.
            photoUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            startActivityForResult(intent, REQUEST_TAKE_PICTURE)
        } catch (e: IOException) {
            Toast.makeText(this, R.string.unable_to_create_file, Toast.LENGTH_LONG).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled capture leaves the field as it was.
        if (requestCode == REQUEST_TAKE_PICTURE && resultCode == RESULT_OK) {
            // If the photo cannot be decoded, nothing is read and nothing is shown.
            ImageUtils.getBitmapFromUriAndPath(this, photoUri, photoPath)?.let { readText(it) }
        }
    }

    private fun readText(bitmap: Bitmap) {
        // Recognition runs asynchronously. Non-blank text replaces whatever the user typed, and a
        // blank result keeps that text and shows a message instead.
        FirebaseVision.getInstance().onDeviceTextRecognizer
            .processImage(FirebaseVisionImage.fromBitmap(bitmap))
            .addOnSuccessListener { result ->
                if (result.text.isBlank()) {
                    Toast.makeText(this, R.string.scan_id_no_text, Toast.LENGTH_LONG).show()
                } else {
                    findViewById<EditText>(R.id.edtScannedText).setText(result.text)
                }
            }
    }

    companion object {
        const val EXTRA_SCAN_TYPE = "extra_scan_type"
        const val RESULT_SCANNED_ID = "scanned_id"

        private const val REQUEST_TAKE_PICTURE = 1
        private const val STATE_PHOTO_URI = "state_photo_uri"
        private const val STATE_PHOTO_PATH = "state_photo_path"
    }
}
