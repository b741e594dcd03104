package info.obvobex.driverapp.utils

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan

object SpannableTextUtils {

    /**
     * [text] drawn in [color] (a colour value, not a resource).
     */
    fun color(color: Int, text: String): CharSequence = SpannableString(text).apply {
        setSpan(ForegroundColorSpan(color), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
