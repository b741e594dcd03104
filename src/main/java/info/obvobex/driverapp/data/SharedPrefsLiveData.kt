/*
 * Base live data mirroring one JSON string in shared preferences, with subclasses supplying the
 * parsing. When it becomes active it loads the current value and registers a listener that
 * reparses whenever that key changes, and it removes the listener when inactive. update and remove
 * only change the preferences, so new values reach observers through the listener, not by setting
 * value directly.
 */
package info.obvobex.driverapp.data

import android.content.SharedPreferences

import androidx.lifecycle.LiveData

import com.google.gson.Gson

/**
 * Uses shared prefs for whole saving/retrieving info
 */
abstract class SharedPrefsLiveData<T>(
    private val sharedPreferences: SharedPreferences,
    private val keyWord: String
) :
    LiveData<T>() {



    open val mListener = SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->

        if (key == keyWord) {
            // A missing key arrives as an empty string, so every fromJsonString must accept empty
            // input.
            val valString = preferences.getString(keyWord, "")
            value = fromJsonString(valString ?: "")
        }
    }

    protected abstract fun fromJsonString(jsonStr: String): T

    override fun onActive() {

        val valString = sharedPreferences.getString(keyWord, "")
        value = fromJsonString(valString ?: "")
        sharedPreferences.registerOnSharedPreferenceChangeListener(mListener)
    }

    override fun onInactive() {

        super.onInactive()
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(mListener)
    }


    open fun update(value: T) {
            if (value != null) {
                val jsonString = Gson().toJson(value)
                sharedPreferences.edit().putString(keyWord, jsonString).apply()
            } else
                sharedPreferences.edit().remove(keyWord).apply()
    }

    fun remove(){
        sharedPreferences.edit().remove(keyWord).apply()
    }

    fun valueFromPrefs(): T? {

        val valString = sharedPreferences.getString(keyWord, "")
        return fromJsonString(valString ?: "")
    }

}
