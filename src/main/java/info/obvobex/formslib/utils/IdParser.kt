/*
 * Classifies OCR text as a GTID or an SVID by testing each type's matcherPattern, and delegates
 * parsing to the matching type. The findCode methods extract the raw code once their pattern
 * matches.
 */
package info.obvobex.formslib.utils

import info.obvobex.formslib.models.ids.GTID
import info.obvobex.formslib.models.ids.OcrID
import info.obvobex.formslib.models.ids.SVID

/**
 * Handles OCR results for identity documents:
 * - Parses OCR text and finds either a GTID or an SVID
 */
class IdParser {
    companion object {
        /**
         * GTID is tested first and wins when both patterns match; null text or no match returns
         * null.
         */
        fun parseResult(text: String?): OcrID? {
            text?.let {
                val gtMatcher = GTID.matcherPattern.matcher(it)
                val svMatcher = SVID.matcherPattern.matcher(it)

                if (gtMatcher.find()) return GTID.parse(it)
                if (svMatcher.find()) return SVID.parse(it)
            }
            return null
        }

        fun matchesGT(text: String?): Boolean {
            return text?.let { GTID.matcherPattern.matcher(it).find() } ?: false
        }

        fun matchesSV(text: String?): Boolean {
            return text?.let { SVID.matcherPattern.matcher(it).find() } ?: false
        }

        fun findCodeGT(text: String?): String? {
            return if (text != null && matchesGT(text)) {
                val idPrefix = "IDGTM"
                val endSeq = "<"
                val beginIndex = text.indexOf(idPrefix)
                val endIndex = text.lastIndexOf(endSeq)
                // Takes text from the first prefix up to, but not including, the last "<". For
                // example, "xxIDGTM123<<" gives begin 2 and end 11, so the result is "IDGTM123<".
                // A missing prefix or a last "<" before it gives null.
                if (beginIndex < 0 || endIndex > text.length || beginIndex >= endIndex) return null
                text.substring(beginIndex, endIndex)
            } else null
        }

        fun findCodeSV(text: String?): String? {
            return if (text != null && matchesSV(text)) {
                val idPrefix = "IDSLV"
                val endSeq = "<"
                val beginIndex = text.indexOf(idPrefix)
                val endIndex = text.lastIndexOf(endSeq)
                // Same cut as findCodeGT; text with no "<" gives an endIndex of -1 and so null.
                if (beginIndex < 0 || endIndex > text.length || beginIndex >= endIndex) return null
                text.substring(beginIndex, endIndex)
            } else null
        }
    }
}
