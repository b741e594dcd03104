// Stand-in for the esafirm image picker (com.esafirm:image-picker is not served): runs the system's image pick and returns file paths.
package com.esafirm.imagepicker.features

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap

import androidx.fragment.app.Fragment

import com.esafirm.imagepicker.model.Image

import java.io.File
import java.io.IOException

class ImagePicker private constructor(private val fragment: Fragment) {

    fun start() {
        appContext = fragment.requireContext().applicationContext
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        @Suppress("DEPRECATION")
        fragment.startActivityForResult(intent, RC_IMAGE_PICKER)
    }

    companion object {
        const val RC_IMAGE_PICKER = 553

        // Kept from start(): content Uris are copied into its cache to get a file path.
        private var appContext: Context? = null

        @JvmStatic
        fun create(fragment: Fragment) = ImagePicker(fragment)

        @JvmStatic
        fun shouldHandle(requestCode: Int, resultCode: Int, data: Intent?) =
            requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null

        @JvmStatic
        fun getImages(data: Intent?): List<Image> {
            data ?: return emptyList()
            val clipData = data.clipData
            val uris = if (clipData != null) List(clipData.itemCount) { clipData.getItemAt(it).uri }
            else listOfNotNull(data.data)
            return uris.map { Image(filePath(it)) }
        }

        /** The file's path; other Uris are copied to a cache file, or given as a string if that fails. */
        private fun filePath(uri: Uri): String {
            if (uri.scheme == ContentResolver.SCHEME_FILE) uri.path?.let { return it }
            val context = appContext ?: return uri.toString()
            val resolver = context.contentResolver
            val extension = resolver.getType(uri)?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
            val dir = File(context.cacheDir, "picked_images").apply { mkdirs() }
            val file = File.createTempFile("image", extension?.let { ".$it" }, dir)
            val copied = try {
                resolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } } != null
            } catch (e: IOException) {
                false
            }
            if (!copied) {
                file.delete()
                return uri.toString()
            }
            return file.absolutePath
        }
    }
}
