// Stand-in for libphonenumber-android's Phonenumber (io.michaelrocks is not served): the Google library's PhoneNumber under this name.
package io.michaelrocks.libphonenumber.android

class Phonenumber private constructor() {
    // Extends the Google class, so nationalNumber, toString and the rest come from it.
    class PhoneNumber : com.google.i18n.phonenumbers.Phonenumber.PhoneNumber()
}
