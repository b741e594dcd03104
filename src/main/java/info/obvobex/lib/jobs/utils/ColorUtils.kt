/*
 * Resolves one color attribute through the context's styled attributes and returns 0 when it is
 * unset; the typed array is recycled once the value is read.
 */
package info.obvobex.lib.jobs.utils

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes

object ColorUtils {

    fun getColorAttribute(context: Context, @AttrRes resource: Int): Int {
        val value = TypedValue().data
        val wrappedTypedArray = context.obtainStyledAttributes(value, intArrayOf(resource))
        val color = wrappedTypedArray.getColor(0, 0)
        wrappedTypedArray.recycle()

        return color
    }
}
