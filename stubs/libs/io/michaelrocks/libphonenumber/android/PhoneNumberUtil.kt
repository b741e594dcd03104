// Stand-in for libphonenumber-android's PhoneNumberUtil (io.michaelrocks is not served): hands on to com.googlecode.libphonenumber.
package io.michaelrocks.libphonenumber.android

import android.content.Context

import com.google.i18n.phonenumbers.PhoneNumberUtil as GooglePhoneNumberUtil

class PhoneNumberUtil private constructor(private val util: GooglePhoneNumberUtil) {

    // The members below are the ones the app and the country code picker (com.hbb20:ccp) call.

    enum class PhoneNumberType {
        FIXED_LINE, MOBILE, FIXED_LINE_OR_MOBILE, TOLL_FREE, PREMIUM_RATE, SHARED_COST, VOIP,
        PERSONAL_NUMBER, PAGER, UAN, VOICEMAIL, UNKNOWN
    }

    enum class PhoneNumberFormat { E164, INTERNATIONAL }

    @Throws(NumberParseException::class)
    fun parse(numberToParse: CharSequence?, defaultRegion: String?): Phonenumber.PhoneNumber {
        val parsed = try {
            util.parse(numberToParse, defaultRegion)
        } catch (e: com.google.i18n.phonenumbers.NumberParseException) {
            throw NumberParseException(e)
        }
        return Phonenumber.PhoneNumber().apply { mergeFrom(parsed) }
    }

    fun getNationalSignificantNumber(number: Phonenumber.PhoneNumber): String =
        util.getNationalSignificantNumber(number)

    fun isValidNumber(number: Phonenumber.PhoneNumber): Boolean = util.isValidNumber(number)

    fun format(number: Phonenumber.PhoneNumber, numberFormat: PhoneNumberFormat): String =
        util.format(number, GooglePhoneNumberUtil.PhoneNumberFormat.valueOf(numberFormat.name))

    /** Null when the region has no example of that type. */
    fun getExampleNumberForType(regionCode: String?, type: PhoneNumberType): Phonenumber.PhoneNumber? =
        util.getExampleNumberForType(regionCode, GooglePhoneNumberUtil.PhoneNumberType.valueOf(type.name))
            ?.let { Phonenumber.PhoneNumber().apply { mergeFrom(it) } }

    fun getAsYouTypeFormatter(regionCode: String): AsYouTypeFormatter =
        AsYouTypeFormatter(util.getAsYouTypeFormatter(regionCode))

    companion object {
        /** The Google library reads its metadata from its own jar, so the context is not needed. */
        @JvmStatic
        fun createInstance(@Suppress("UNUSED_PARAMETER") context: Context): PhoneNumberUtil =
            PhoneNumberUtil(GooglePhoneNumberUtil.getInstance())

        @JvmStatic
        fun normalizeDigitsOnly(number: CharSequence): String = GooglePhoneNumberUtil.normalizeDigitsOnly(number)
    }
}
