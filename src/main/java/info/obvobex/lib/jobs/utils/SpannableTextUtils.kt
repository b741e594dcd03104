/*
 * Converts an HTML string into styled text, using the Html.fromHtml form the device's Android
 * version offers.
 */
package info.obvobex.lib.jobs.utils

import android.os.Build
import android.text.Html
import android.text.Spanned

object SpannableTextUtils {

    fun getSpannedText(text: String): Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // Compact mode separates block elements with single line breaks rather than blank lines.
        Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT)
    } else {
        Html.fromHtml(text)
    }
}
