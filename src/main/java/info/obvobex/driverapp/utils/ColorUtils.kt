package info.obvobex.driverapp.utils

import android.graphics.Color

object ColorUtils {

    /**
     * The grey level of the text that reads on [color]: 0 (black) on a light colour, 255 (white)
     * on a dark one.
     */
    fun contrastColor(color: Int): Int {
        val luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
        return if (luminance > 0.5) 0 else 255
    }
}
