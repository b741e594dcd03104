/*
 * Formats metre distances for display and checks whether a phone string parses to a usable
 * national number; the Int and Float overloads only widen to Double and reuse the Double
 * formatter.
 */
package info.obvobex.lib.jobs

import android.content.Context

import info.obvobex.lib.log.Logger

import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

import kotlin.math.roundToInt

fun formatDistance(distance: Double): String {
    // From 1000 up the value is shown in kilometres with one decimal and grouping, so 1234.0 gives
    // "1.2 km" in an English locale; below that it is rounded to whole metres, so 999.6 gives
    // "1000 m".
    return if (distance >= 1000) "%,.1f km".format(distance / 1000) else "%d m".format(distance.roundToInt())
}

fun formatDistance(distance: Int): String {
    return formatDistance(distance.toDouble())
}

fun formatDistance(distance: Float): String {
    return formatDistance(distance.toDouble())
}

fun validatePhoneNumber(context: Context, phoneNumber: String?, logger: Logger? = null): Boolean {
    var normalizedNumber: String? = null

    if (!phoneNumber.isNullOrBlank()) {
        try {
            val phoneUtil = PhoneNumberUtil.createInstance(context)
            // Numbers without a leading plus are read as Guatemalan numbers, and a parse failure
            // drops to the catch and ends in false.
            val phoneObj = phoneUtil.parse(phoneNumber, "GT")
            normalizedNumber = phoneUtil.getNationalSignificantNumber(phoneObj)

            val isValid = !normalizedNumber.isNullOrBlank()
            if (!isValid) {
                logger?.w("Invalid phone number $phoneObj")
            }

            return isValid
        } catch (e: NumberParseException) {
            logger?.w("Failed to parse phone number $phoneNumber", e)
        }
    } else {
        logger?.w("Invalid phone number $phoneNumber")
    }

    return false
}
