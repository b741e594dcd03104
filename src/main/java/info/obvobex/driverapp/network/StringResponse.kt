/*
 * Nullable String in data, with a setter private to the class.
 */
package info.obvobex.driverapp.network

class StringResponse : StsaApiResponse() {
    var data: String? = null
        private set
}
