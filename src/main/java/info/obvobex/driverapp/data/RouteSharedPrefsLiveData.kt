/*
 * Exposes the stored route as live data, read as JSON under its own preferences key;
 * fromJsonString turns an empty string or JSON that Gson cannot parse into null, so observers get
 * null instead of an exception.
 */
package info.obvobex.driverapp.data

import android.content.SharedPreferences
import android.text.TextUtils

import com.google.gson.Gson

import info.obvobex.driverapp.models.Route

class RouteSharedPrefsLiveData(sharedPreferences: SharedPreferences) :
    SharedPrefsLiveData<Route?>(sharedPreferences, SHARED_PREFS_KEY) {

    companion object {
        private const val SHARED_PREFS_KEY = "route_live_data"
    }

    override fun fromJsonString(jsonStr: String): Route? {
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                return Gson().fromJson(jsonStr, Route::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }

}
