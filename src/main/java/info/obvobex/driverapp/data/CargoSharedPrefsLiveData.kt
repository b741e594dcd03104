/*
 * Stores one Cargo in SharedPreferences under a fixed key through SharedPrefsLiveData, and
 * supplies the parsing of the stored JSON back into a Cargo.
 */
package info.obvobex.driverapp.data

import android.content.SharedPreferences
import android.text.TextUtils

import com.google.gson.Gson

import info.obvobex.driverapp.models.Cargo

class CargoSharedPrefsLiveData(sharedPreferences: SharedPreferences) :
    SharedPrefsLiveData<Cargo?>(sharedPreferences, SHARED_PREFS_KEY) {


    companion object {
        private const val SHARED_PREFS_KEY = "cargo_live_data"
    }

    /**
     * An empty string, or JSON that Gson fails to parse, gives null instead of throwing.
     */
    override fun fromJsonString(jsonStr: String): Cargo? {
        return if (!TextUtils.isEmpty(jsonStr)) {
            try {
                Gson().fromJson(jsonStr, Cargo::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        } else null
    }
}
