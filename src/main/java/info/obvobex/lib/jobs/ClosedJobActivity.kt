package info.obvobex.lib.jobs

import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import info.obvobex.lib.log.Logger

/**
 * Null, empty or unparsable strings fall back to defaultColorRes. A parse failure is logged only
 * when a logger is passed.
 */
fun String?.parseColor(context : Context, @ColorRes defaultColorRes: Int = R.color.poi_without_group, logger : Logger? = null) : Int {
    return if (this.isNullOrEmpty()) {
        ContextCompat.getColor(context, defaultColorRes)
    } else {
        try {
            Color.parseColor(this)
        } catch (e : Exception) {
            logger?.w("Failed to parse color $this")
            ContextCompat.getColor(context, defaultColorRes)
        }
    }
}
