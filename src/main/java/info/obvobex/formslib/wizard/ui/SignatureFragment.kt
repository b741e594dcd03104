/*
 * Lets the user draw a signature, saves it as an image in the media store, then calls writeResult.
 * When drawing starts, any pending save is cancelled. When drawing finishes, the write-storage
 * permission is checked or requested, and a save is then scheduled half a second later on the main
 * handler. Each save deletes the previously stored image, stores the new bitmap on the IO
 * dispatcher and calls writeResult back on the main thread. A signature already in the response is
 * reloaded when the view is created and stays locked until Clear deletes it and enables drawing
 * again.
 */
package info.obvobex.formslib.wizard.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.net.toUri

import com.google.gson.Gson

import info.obvobex.formslib.R
import info.obvobex.formslib.models.ImageProps
import info.obvobex.formslib.signatureView.SignatureCallbacks
import info.obvobex.formslib.signatureView.SignatureView

import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SignatureFragment : ImageFragment() {
    /**
     * Set in onInitialised from the hosting activity; every drawing start and finish from the view
     * is forwarded to it.
     */
    private lateinit var mSignatureCallbacks: SignatureCallbacks
    /**
     * Parent of every save coroutine; cancelling it in onDestroy stops a save still running.
     */
    private val storeImageTask = Job()
    /**
     * The Main dispatcher makes the code after the IO block, and so writeResult, run on the main
     * thread.
     */
    private val storeImageScope = CoroutineScope(Dispatchers.Main + storeImageTask)
    /**
     * Save requests are posted here so that a single removeCallbacks call can cancel one that is
     * still pending.
     */
    private val handler = Handler()
    /**
     * Kept as one instance so removeCallbacks in onSignatureStarted, Clear and onDestroyView can
     * find and drop the pending save.
     */
    private val storeImageRunnable = Runnable {
        showClearButton()
        storeImage()
    }

    override fun onInitialised() {
        val activity = activity
        // A host activity that lacks SignatureCallbacks fails here, before any drawing event could
        // reach the lateinit field.
        if (activity is SignatureCallbacks) {
            mSignatureCallbacks = activity
        }
        else {
            throw ClassCastException("Activity must implement SignatureCallbacks")
        }
    }

    override fun getItemViewId() = R.layout.fragment_signature

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val tv = view.findViewById<TextView>(android.R.id.title)
        tv.text = page.title
        tv.setMovementMethod(ScrollingMovementMethod())

        requireView().findViewById<FrameLayout>(R.id.signatureLayout).addOnLayoutChangeListener(object :
            View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // Example: if the layout grows from 0x0 to 600x300, an unfinished canvas is
                // cleared. Once the page is completed, the listener removes itself, so later
                // layout changes cannot wipe a loaded signature.
                val oldVHeight = oldBottom - oldTop
                val oldVWidth = oldRight - oldLeft
                if (page.isCompleted()) {
                    requireView().findViewById<FrameLayout>(R.id.signatureLayout).removeOnLayoutChangeListener(this)
                }
                else if (oldVHeight < v.height || oldVWidth < v.width) {
                    requireView().findViewById<SignatureView>(R.id.signatureView).clearCanvas()
                }
            }

        })

        //Configure signature view
        requireView().findViewById<SignatureView>(R.id.signatureView).setSignatureCallbacks(object : SignatureCallbacks {
            override fun onSignatureStarted() {
                mSignatureCallbacks.onSignatureStarted()
                // Drops the save scheduled when the previous stroke ended, so a save only fires
                // 500 ms after the last stroke.
                handler.removeCallbacks(storeImageRunnable)
            }

            override fun onSignatureFinished() {
                mSignatureCallbacks.onSignatureFinished()
                // Saving begins only after the permission check, so without the permission nothing
                // is scheduled.
                tryToStoreSignatureImage()
            }

        })

        // Only the first stored image is used; if there is none, the canvas stays blank and
        // drawable.
        val value = ImageProps.parseArray(Gson(), page.responseValue).firstOrNull()
        value?.let {
            mCurrentPhotoUri = it.uri.toUri()
            mCurrentPhotoPath = it.path
            // The copy with true gives a mutable ARGB_8888 bitmap that the signature view can
            // hold.
            val bitmap = MediaStore.Images.Media.getBitmap(requireContext().contentResolver, mCurrentPhotoUri).copy(
                Bitmap.Config.ARGB_8888, true)
            requireView().findViewById<SignatureView>(R.id.signatureView).bitmap = bitmap
            // Locks the loaded signature against drawing over it until Clear enables drawing
            // again.
            requireView().findViewById<SignatureView>(R.id.signatureView).setEnableSignature(false)
            showClearButton()
        }

        requireView().findViewById<Button>(R.id.btnClear).setOnClickListener {
            // A store still waiting would keep the cleared drawing
            handler.removeCallbacks(storeImageRunnable)
            requireView().findViewById<SignatureView>(R.id.signatureView).clearCanvas()
            requireView().findViewById<SignatureView>(R.id.signatureView).setEnableSignature(true)

            // Removes the stored image so that clearing does not leave an orphaned signature
            // behind.
            mCurrentPhotoUri?.let {uri ->
                deleteFile(uri)
            }

            mCurrentPhotoUri = null
            page.setResponse("")

            requireView().findViewById<Button>(R.id.btnClear).visibility = View.INVISIBLE
        }
    }

    private fun showClearButton() {
        requireView().findViewById<Button>(R.id.btnClear).visibility = View.VISIBLE
    }

    private fun storeImage() {
        // Deleting before inserting keeps only the newest signature; if the insert fails,
        // mCurrentPhotoUri ends up null.
        storeImageScope.launch {
            withContext(Dispatchers.IO) {

                mCurrentPhotoUri?.let { uri ->
                    deleteFile(uri)
                }

                // The bitmap is read when the save runs, so it includes every stroke made up to
                // then.
                val bitmap = requireView().findViewById<SignatureView>(R.id.signatureView).signatureBitmap
                mCurrentPhotoUri = storeImage(bitmap)
            }

            // Runs on Main only after the IO block returns, so it sees the new mCurrentPhotoUri.
            writeResult()
        }
    }

    private fun tryToStoreSignatureImage() {
        // Registers this fragment so the permission result reaches onRequestPermission.
        permissionHandler.setRequestPermissionListener(this)
        if (hasPermissions()) {
            scheduleStoreImage()
        }
        else {
            permissionHandler.requestPermission(
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE),
                WRITE_FILE_PERMISSION_REQUESTED)
        }
    }

    private fun scheduleStoreImage() {
        // The 500 ms delay gives a new stroke time to start and cancel the save.
        handler.postDelayed(storeImageRunnable, 500L)
    }

    override fun onDestroyView() {
        // A store still waiting needs the view
        handler.removeCallbacks(storeImageRunnable)
        // Removing the callback first stops a pending save from calling requireView after the view
        // is gone.
        super.onDestroyView()
    }

    override fun onDestroy() {
        storeImageTask.cancel()
        super.onDestroy()
    }

    override fun hasPermissions(): Boolean {
        return permissionHandler.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    override fun onRequestPermission(requestCode : Int,  permissions : Array<String>, grantResults: IntArray) {
        // Only a grant of the first permission retries the save; a denial or an empty result
        // leaves the signature unsaved.
        if (requestCode == WRITE_FILE_PERMISSION_REQUESTED && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            tryToStoreSignatureImage()
        }
    }

    internal fun deleteFile(uri: Uri) {
        try {
            // Failures are printed and swallowed, so a missing image does not stop Clear or a new
            // save.
            requireContext().contentResolver.delete(uri, null, null)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Null when the media store does not take the image; then no response is written.
     */
    internal fun storeImage(inImage: Bitmap): Uri? {
        // The title has one-second resolution, so two saves within the same second get the same
        // title.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        val root = Environment.getExternalStorageDirectory()
        if (root != null ) {
            // Ensure that the primary external directories exist. If not create them.
            val camera = File(root, "DCIM/Camera")
            if (!camera.exists()) {
                camera.mkdirs()
            }
            val pictures = File(root, "Pictures")
            if (!pictures.exists()) {
                pictures.mkdirs()
            }
        }

        // insertImage returns the new item's uri as a string, or null, which is passed on as a
        // null Uri.
        return MediaStore.Images.Media.insertImage(requireContext().contentResolver, inImage, "Signature_$timeStamp", null)?.toUri()
    }

    companion object {
        /**
         * Request code that onRequestPermission matches to tell this request apart.
         */
        private const val WRITE_FILE_PERMISSION_REQUESTED = 1

        /**
         * Factory method for this fragment class. Constructs a new fragment for the given page.
         */
        fun create(key: String): SignatureFragment {
            // The key is handed to withKey, which returns the fragment it is given.
            return withKey(SignatureFragment(), key)
        }
    }

}
