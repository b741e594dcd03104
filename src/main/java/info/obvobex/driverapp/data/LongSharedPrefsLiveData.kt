/*
 * Exposes one Long preference as LiveData: onActive loads the stored value and registers a
 * listener for this key. update writes the value, or removes the key on null, and the listener
 * then pushes the new value.
 */
package info.obvobex.driverapp.data

import android.content.SharedPreferences

class LongSharedPrefsLiveData(
        private val keyWord: String,
        val sharedPreferences: SharedPreferences,
        private val defaultValue: Long = -1
) : SharedPrefsLiveData<Long?>(sharedPreferences, keyWord) {

    /**
     * The JSON argument is ignored; the stored Long is read directly, with defaultValue (-1 unless
     * given) when absent.
     */
    override fun fromJsonString(jsonStr: String): Long {
        return sharedPreferences.getLong(keyWord, defaultValue)
    }

    override val mListener: SharedPreferences.OnSharedPreferenceChangeListener
            = SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->
        if (key == keyWord) value = preferences.getLong(keyWord, defaultValue)
    }

    override fun onActive() {
        value = sharedPreferences.getLong(keyWord, defaultValue)
        sharedPreferences.registerOnSharedPreferenceChangeListener(mListener)
    }

    override fun update(value: Long?) {
        if (value != null) {
            sharedPreferences.edit().putLong(keyWord, value).apply()
        } else {
            // After removal, reads and the listener yield defaultValue instead of a stored number.
            sharedPreferences.edit().remove(keyWord).apply()
        }
    }
}
