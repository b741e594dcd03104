package info.obvobex.lib.pois.utils

import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape

object ImageUtils {

    /**
     * @param width the icon width
     * @param height the icon height
     * @param color the color of the circle
     */
    fun drawCircle(width: Int, height: Int, color: Int): ShapeDrawable = ShapeDrawable(OvalShape())
            .apply {
                // Without an intrinsic size the drawable reports none, so layouts could not size
                // the icon from it.
                intrinsicHeight = height
                intrinsicWidth = width
                paint.color = color
            }
}
