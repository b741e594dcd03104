package info.obvobex.formslib.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ImageUtils {

    // Bounds of a decoded photo when the caller gives none, in pixels
    private const val DEFAULT_SIZE = 1024

    private const val JPEG_QUALITY = 80

    /**
     * A new, empty JPEG file in the app's external pictures folder, which the FileProvider shares
     * with the camera.
     */
    @Throws(IOException::class)
    fun createImageFile(context: Context): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile("JPEG_${timeStamp}_", ".jpg", storageDir)
    }

    /**
     * Decodes the photo from [path], or from [uri] when the path is missing or unreadable, scaled
     * down by powers of two to about [width] by [height] and turned upright by its EXIF orientation.
     * Null when neither can be read.
     */
    fun getBitmapFromUriAndPath(
        context: Context,
        uri: Uri?,
        path: String?,
        width: Int = DEFAULT_SIZE,
        height: Int = DEFAULT_SIZE
    ): Bitmap? {
        val file = path?.let { File(it) }?.takeIf { it.canRead() }
        val open: () -> InputStream? = when {
            file != null -> { { file.inputStream() } }
            uri != null -> { { context.contentResolver.openInputStream(uri) } }
            else -> return null
        }
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            open()?.use { BitmapFactory.decodeStream(it, null, bounds) }
            var sampleSize = 1
            while (bounds.outWidth / (sampleSize * 2) >= width && bounds.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2
            }
            val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            val bitmap = open()?.use { BitmapFactory.decodeStream(it, null, options) } ?: return null
            // Reading EXIF from a stream needs Android 7.
            val exif = when {
                file != null -> ExifInterface(file.absolutePath)
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> open()?.use { ExifInterface(it) }
                else -> null
            }
            rotate(bitmap, exif?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The photo at [path] (or else [uri]) as base64 JPEG, or null when it can't be read.
     */
    fun getEncodedBitmap(context: Context, uri: String, path: String?): String? =
        getBitmapFromUriAndPath(context, Uri.parse(uri), path)?.let { bitmapToBase64(it) }

    fun bitmapToBase64(bitmap: Bitmap): String? {
        val stream = ByteArrayOutputStream()
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream)) {
            return null
        }
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
    }

    private fun rotate(bitmap: Bitmap, orientation: Int?): Bitmap {
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> return bitmap
        }
        val matrix = Matrix().apply { postRotate(degrees) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
