package info.obvobex.lib.auth

/**
 * The user's preferences and permissions on the server (`ajax/prefs.php`), parsed by Gson.
 * [userId] is -1 when no user is known.
 */
class StsaPrefs {
    var clientId: Long? = null
    var userId: Long = -1
    var userName: String? = null
    var userFullName: String? = null
    var fuelUnits: String? = null
    var currencySymbol: String? = null
    var jobsAccess: Boolean = false
    var jobsCreate: Boolean = false
    var jobsModify: Boolean = false
    var refPointCreate: Boolean = false

    fun isRefPointCreate(): Boolean = refPointCreate
}
