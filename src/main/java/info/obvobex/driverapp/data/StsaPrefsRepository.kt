/*
 * Stores a StsaPrefs object as JSON in the app's private shared preferences and keeps the crash
 * reporter's user identity matched to it. setPrefs writes the entry, or removes it for null, then
 * passes the same object to CrashReporting with the server given to the constructor. getPrefs
 * reads it back and returns a fresh StsaPrefs when nothing is stored, the value is blank or
 * parsing fails.
 */
package info.obvobex.driverapp.data

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.JsonParseException

import info.obvobex.driverapp.app.CrashReporting
import info.obvobex.lib.auth.StsaPrefs

class StsaPrefsRepository(val context: Context,
                          private val server: String?) {

    companion object {
        private const val PREF_STSA_PREFS = "stsa_prefs"
    }

    /**
     * Uses a preferences file named after the package, not the default preferences file.
     */
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    /**
     * Saves to Shared prefs the [stsaPrefs] object
     */
    fun setPrefs(stsaPrefs: StsaPrefs?) {
        if (stsaPrefs == null) {
            sharedPreferences.edit().remove(PREF_STSA_PREFS).apply()
        } else {
            val prefsJson = Gson().toJson(stsaPrefs)
            sharedPreferences.edit().putString(PREF_STSA_PREFS, prefsJson).apply()
        }
        linkUserToCrashReporting(stsaPrefs)
    }

    /**
     * Retrieves for Shared prefs the [StsaPrefs] object
     */
    fun getPrefs(): StsaPrefs {
        val prefsVal: String? = sharedPreferences.getString(PREF_STSA_PREFS, null)
        return if (prefsVal == null || prefsVal.isBlank())
            StsaPrefs()
        else {
            try {
                // Gson's JsonSyntaxException for malformed text extends JsonParseException, so it
                // is caught too.
                Gson().fromJson(prefsVal, StsaPrefs::class.java)
            } catch (e: JsonParseException) {
                StsaPrefs()
            }
        }
    }


    /**
     * Link the current user to a crash reporter
     * @param stsaPrefs - StsaPrefs for stored user
     */
    private fun linkUserToCrashReporting(stsaPrefs: StsaPrefs?) {
        // A null object sends null ids and empty names to the crash reporter.
        val userId = stsaPrefs?.userId
        val clientId = stsaPrefs?.clientId
        val userName = stsaPrefs?.userName ?: ""
        val userFullName = stsaPrefs?.userFullName ?: ""
        CrashReporting.setUserId(server, clientId?.toString(), userName, userId, userFullName)
    }
}
