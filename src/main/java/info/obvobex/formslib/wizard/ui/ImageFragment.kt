/*
 * Captures a camera photo as the answer of a wizard page. A tap on the image checks permissions
 * through the shared permissionHandler. It then creates a file with ImageUtils, exposes it through
 * the app's FileProvider authority and hands that URI to the camera as EXTRA_OUTPUT. When the
 * camera returns OK the file is decoded and shown, and only if that works is the result written to
 * the page and savePendingSurveyState called. The pending URI and path live in two fields that are
 * saved and restored with the instance state, so they must be set before the camera starts.
 */
package info.obvobex.formslib.wizard.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.google.gson.Gson

import info.obvobex.formslib.R
import info.obvobex.formslib.models.ImageProps
import info.obvobex.formslib.utils.ImageUtils
import info.obvobex.formslib.wizard.model.Page
import info.obvobex.formslib.wizard.model.RequestPermissionListener

import java.io.File
import java.io.IOException

/**
 * Wizard page that takes a photo into a FileProvider file. It stores the URI and path as a
 * one-item JSON array of ImageProps in the page response, the shape the upload reads. The class
 * is open so subclasses can change the permission checks.
 */
open class ImageFragment : BaseFragment<Page>(), RequestPermissionListener {

    /**
     * Bundle keys for the pending photo's URI and path.
     */
    companion object {
        private const val NEW_IMAGE_URI = "new_image_uri"
        private const val NEW_IMAGE_PATH = "new_image_path"
        fun create(key: String): ImageFragment {
            return withKey(ImageFragment(), key)
        }
    }

    /**
     * Both fields describe the same photo. They are set together in dispatchTakePictureIntent or
     * from the stored response, and read together by setPhoto and writeResult.
     */
    protected var mCurrentPhotoUri: Uri? = null
    protected var mCurrentPhotoPath: String? = null
    // The camera's result comes back to this page's fragment, also when it is recreated meanwhile,
    // so the code is the same for every instance
    private val cameraRequestCode: Int = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // The URI and path of a photo being taken survive recreation.
            savedInstanceState.getString(NEW_IMAGE_URI)?.let {
                // An empty string is not parsed, which leaves the URI null.
                if (!TextUtils.isEmpty(it)) {
                    mCurrentPhotoUri = Uri.parse(it)
                }
            }
            mCurrentPhotoPath = savedInstanceState.getString(NEW_IMAGE_PATH)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(NEW_IMAGE_URI, mCurrentPhotoUri.toString())
        outState.putString(NEW_IMAGE_PATH, mCurrentPhotoPath)
    }

    override fun getItemViewId(): Int {
        return R.layout.fragment_page_image
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val title = view.findViewById<TextView>(android.R.id.title)
        title.text = page.title ?: ""
        title.movementMethod = ScrollingMovementMethod()

        // firstOrNull gives null when the parsed array has no entries, and the placeholder icon is
        // shown instead.
        val imageProps = ImageProps.parseArray(Gson(), page.responseValue).firstOrNull()

        if(imageProps != null) {
            // A photo being taken when the fragment was recreated keeps the file it was given
            if (mCurrentPhotoPath == null) {
                mCurrentPhotoUri = Uri.parse(imageProps.uri)
                mCurrentPhotoPath = imageProps.path
            }
            // The stored photo is shown even when the fields hold a pending one.
            setPhoto(Uri.parse(imageProps.uri), imageProps.path)
        } else {
            requireView().findViewById<ImageView>(R.id.imgPhoto).setImageResource(R.drawable.ic_add_a_photo_48px)
            requireView().findViewById<ImageView>(R.id.imgPhoto).scaleType = ImageView.ScaleType.CENTER_INSIDE
        }

        requireView().findViewById<ImageView>(R.id.imgPhoto).setOnClickListener { takePhoto() }

    }

    /**
     * Returns true only when both arguments are set and ImageUtils decodes a bitmap;
     * onActivityResult uses this to decide whether to write the answer.
     */
    private fun setPhoto(uri: Uri?, path: String?): Boolean {

        if (uri != null && path != null) {

            val bitmap = ImageUtils.getBitmapFromUriAndPath(requireContext(), uri, path)

            if(bitmap != null){
                requireView().findViewById<ImageView>(R.id.imgPhoto).setImageBitmap(bitmap)
                requireView().findViewById<ImageView>(R.id.imgPhoto).scaleType = ImageView.ScaleType.CENTER_CROP
                return true
            }
        }
        return false
    }

    protected open fun hasPermissions(): Boolean {
        val hasStoragePermission = permissionHandler.hasPermission(
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val hasCameraPermission = permissionHandler.hasPermission(Manifest.permission.CAMERA)
        return hasStoragePermission && hasCameraPermission
    }

    /**
     * The listener is set before each check so that onRequestPermission reaches this page. After a
     * full grant it calls takePhoto again.
     */
    private fun takePhoto() {

        permissionHandler.setRequestPermissionListener(this)
        if (!hasPermissions()) {
            requestStorageAndCameraPermissions()
        } else {
            dispatchTakePictureIntent()
        }
    }

    private fun dispatchTakePictureIntent() {

        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // If the file cannot be created, a toast is shown and photoFile stays null, so the camera
        // is not started and the previous URI remains.
        var photoFile: File? = null
        try {
            photoFile = ImageUtils.createImageFile(requireContext())
            // The path is recorded before launch because, with EXTRA_OUTPUT, the camera writes
            // into the file and returns no image data; onActivityResult reads the file through
            // these fields.
            mCurrentPhotoPath = photoFile.absolutePath
        } catch (e: IOException) {
            Toast.makeText(requireActivity(),R.string.unable_to_create_file,Toast.LENGTH_LONG).show()
        }

        val packageName = requireContext().packageName

        if (photoFile != null) {
            Log.d("FILE_PROVIDER",packageName)
            // The authority is the package name plus ".fileprovider", for example
            // com.example.app.fileprovider, and it must match the provider declared in the
            // manifest.
            mCurrentPhotoUri = FileProvider.getUriForFile(
                requireContext(),
                "$packageName.fileprovider",
                photoFile)

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCurrentPhotoUri)
            startActivityForResult(takePictureIntent, cameraRequestCode)
        }
    }

    protected fun requestStorageAndCameraPermissions() {
        permissionHandler.requestPermission(
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
            ),
            1
        )
    }

    /**
     * Clears the listener so the handler holds no reference to a detached fragment.
     */
    override fun onDetach() {
        super.onDetach()
        permissionHandler.setRequestPermissionListener(null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The answer is written only when the photo decodes, so a cancelled or failed capture
        // keeps the previous answer.
        if (requestCode == cameraRequestCode && resultCode == Activity.RESULT_OK && setPhoto(mCurrentPhotoUri, mCurrentPhotoPath)) {
            writeResult()
        }
    }

    /**
     * Stores the one-item array built from the current URI and path, then asks the callback to
     * persist the survey state; nothing happens while the URI is null.
     */
    fun writeResult() {

        mCurrentPhotoUri?.let{ uri ->
            val props = ImageProps(uri.toString(),mCurrentPhotoPath)
            page.setResponse("[${props.toJson()}]")
            callback.savePendingSurveyState()
        }
    }

    override fun onRequestPermission(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Code 1 matches requestStorageAndCameraPermissions. A photo is retried only when every
        // permission in the result was granted, and an empty result does nothing.
        if (requestCode == 1) {
            if (grantResults.isNotEmpty()) {
                var permissionGranted = true
                for (grantResult in grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false
                        break
                    }
                }
                if (permissionGranted) {
                    takePhoto()
                }
            }
        }
    }
}
