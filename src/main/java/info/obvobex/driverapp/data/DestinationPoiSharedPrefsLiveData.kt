/*
 * Keeps the destination POI as JSON under a single SharedPreferences key. The parent
 * SharedPrefsLiveData reads and observes the stored value, while this class only turns that string
 * into a DestinationPoi.
 */
package info.obvobex.driverapp.data

import android.content.SharedPreferences
import android.text.TextUtils

import com.google.gson.Gson

import info.obvobex.driverapp.models.DestinationPoi

class DestinationPoiSharedPrefsLiveData(sharedPreferences: SharedPreferences) : SharedPrefsLiveData<DestinationPoi?>(sharedPreferences, SHARED_PREFS_KEY) {

    override fun fromJsonString(jsonStr: String): DestinationPoi? {
        // An empty string skips Gson and gives null. Malformed JSON has its stack trace printed
        // and also gives null, so observers get null instead of a crash.
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                return Gson().fromJson(jsonStr, DestinationPoi::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return null
    }

    companion object {
        private const val SHARED_PREFS_KEY = "destination_poi_live_data"
    }
}
