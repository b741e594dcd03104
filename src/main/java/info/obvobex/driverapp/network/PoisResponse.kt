/*
 * Nullable list of ApiPoi in data, settable only within the class.
 */
package info.obvobex.driverapp.network

import info.obvobex.lib.pois.network.ApiPoi

class PoisResponse : StsaApiResponse() {
    var data: List<ApiPoi>? = null
        private set

}
