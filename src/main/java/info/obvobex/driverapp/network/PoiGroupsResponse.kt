/*
 * Nullable list of ApiPoiGroup in data, settable only within the class.
 */
package info.obvobex.driverapp.network

import info.obvobex.lib.pois.network.ApiPoiGroup

class PoiGroupsResponse : StsaApiResponse() {
    var data: List<ApiPoiGroup>? = null
        private set

}
