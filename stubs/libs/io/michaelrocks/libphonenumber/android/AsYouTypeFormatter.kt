// Stand-in for libphonenumber-android's AsYouTypeFormatter (io.michaelrocks is not served): hands on to com.googlecode.libphonenumber.
package io.michaelrocks.libphonenumber.android

class AsYouTypeFormatter internal constructor(private val formatter: com.google.i18n.phonenumbers.AsYouTypeFormatter) {
    fun clear() = formatter.clear()

    fun inputDigit(nextChar: Char): String = formatter.inputDigit(nextChar)
}
