package info.obvobex.driverapp.utils

import android.content.Context
import androidx.annotation.ColorRes

import info.obvobex.lib.jobs.parseColor

/**
 * The colour of a "#rrggbb" string; null or invalid gives [defaultColorRes].
 */
fun parseColor(context: Context, color: String?, @ColorRes defaultColorRes: Int): Int =
    color.parseColor(context, defaultColorRes)

@JvmName("parseColorOf")
fun Context.parseColor(color: String?, @ColorRes defaultColorRes: Int): Int =
    color.parseColor(this, defaultColorRes)
