// Stand-in for libphonenumber-android's NumberParseException (io.michaelrocks is not served): wraps the Google library's.
package io.michaelrocks.libphonenumber.android

class NumberParseException(cause: com.google.i18n.phonenumbers.NumberParseException) : Exception(cause.message, cause)
