/*
 * Nullable StsaPrefs in data; LoginRepository stores it on App after login.
 */
package info.obvobex.driverapp.network

import info.obvobex.lib.auth.StsaPrefs

class PrefsResponse : StsaApiResponse() {
    var data: StsaPrefs? = null
        private set

}
