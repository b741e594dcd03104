/*
 * Converts a JSON object of lists of DamageInfo into a string-keyed map, and returns null when
 * Gson rejects the JSON.
 */
package info.obvobex.formslib.wizard.ui

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import info.obvobex.formslib.ui.DamageInfo

fun String.parseDamagesMap(): HashMap<String, List<DamageInfo>>? {
    return try {

        Gson().fromJson(this, object : TypeToken<HashMap<String, List<DamageInfo>>>() {}.type)
    } catch (e: JsonParseException) {
        null
    }
}
