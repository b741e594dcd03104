/*
 * Each method passes its arguments to the same-named method of the forms library and returns that
 * result unchanged.
 */
package info.obvobex.driverapp.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import java.io.File

/**
 * The app's call forms of the forms library's [info.obvobex.formslib.utils.ImageUtils].
 */
object ImageUtils {

    fun createImageFile(context: Context): File =
        info.obvobex.formslib.utils.ImageUtils.createImageFile(context)

    /**
     * The library takes the uri before the path, so the two are swapped here.
     */
    fun getBitmapFromUriAndPath(context: Context, path: String?, uri: Uri?): Bitmap? =
        info.obvobex.formslib.utils.ImageUtils.getBitmapFromUriAndPath(context, uri, path)

    fun bitmapToBase64(bitmap: Bitmap): String? =
        info.obvobex.formslib.utils.ImageUtils.bitmapToBase64(bitmap)
}
