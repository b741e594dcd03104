/*
 * Keeps the current Driver as JSON under its own SharedPreferences key, and the parent
 * SharedPrefsLiveData handles storage and observation. This class only parses the stored string.
 */
package info.obvobex.driverapp.data

import android.content.SharedPreferences
import android.text.TextUtils

import com.google.gson.Gson

import info.obvobex.driverapp.models.Driver

class DriverSharedPrefsLiveData(sharedPreferences: SharedPreferences) : SharedPrefsLiveData<Driver?>(sharedPreferences, SHARED_PREFS_KEY) {

    override fun fromJsonString(jsonStr: String): Driver? {
        // Empty or unparseable JSON becomes null, and a parse failure is only printed, so a
        // corrupt preference looks the same as no driver.
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                return Gson().fromJson(jsonStr, Driver::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return null
    }

    companion object {
        private const val SHARED_PREFS_KEY = "driver_live_data"
    }
}
