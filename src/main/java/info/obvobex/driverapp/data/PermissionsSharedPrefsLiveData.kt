/*
 * Turns the JSON text kept under the permissions_live_data preference key into a Permissions
 * object for the SharedPrefsLiveData base class.
 */
package info.obvobex.driverapp.data

import android.content.SharedPreferences
import android.text.TextUtils
import com.google.gson.Gson
import info.obvobex.driverapp.models.Permissions

class PermissionsSharedPrefsLiveData(sharedPreferences: SharedPreferences)
    : SharedPrefsLiveData<Permissions?>(sharedPreferences, SHARED_PREFS_KEY) {
    override fun fromJsonString(jsonStr: String): Permissions? {
        // An empty string and JSON that Gson cannot parse both give null instead of an exception.
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                return Gson().fromJson(jsonStr, Permissions::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }
        return null
    }

    companion object {
        private const val SHARED_PREFS_KEY = "permissions_live_data"
    }
}
