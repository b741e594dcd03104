/*
 * Supplies the current vehicle stored as JSON under one preferences key, parsed with a single Gson
 * instance. An empty string or JSON that cannot be parsed gives null.
 */
package info.obvobex.driverapp.data

import android.content.SharedPreferences

import com.google.gson.Gson

import info.obvobex.driverapp.models.Vehicle

class VehicleSharedPrefsLiveData(sharedPreferences: SharedPreferences) :
    SharedPrefsLiveData<Vehicle?>(sharedPreferences, SHARED_PREFS_KEY) {

    override fun fromJsonString(jsonStr: String): Vehicle? {
        // An empty string skips parsing and gives null.
        if (jsonStr.isNotEmpty())
            return try {
                gson.fromJson(jsonStr, Vehicle::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }

        return null

    }

    companion object {
        private const val SHARED_PREFS_KEY = "vehicle_live_data"
        /**
         * Created on first use and shared by every instance.
         */
        private val gson by lazy { Gson() }
    }
}
