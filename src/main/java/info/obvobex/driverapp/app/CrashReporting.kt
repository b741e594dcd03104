/*
 * Wraps Bugsnag for crash reports, the signed-in user's identity and request breadcrumbs. The
 * app's onCreate calls init, and setUserId runs when stored preferences hold a user. request and
 * response pair up by a shared uuid. When disableLogging is true, every method except
 * removeUserData returns at once.
 */
package info.obvobex.driverapp.app

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log

import com.bugsnag.android.BreadcrumbType
import com.bugsnag.android.Bugsnag

import okhttp3.Cookie
import okhttp3.HttpUrl

@SuppressLint("LogNotTimber")
object CrashReporting : SessionReporting {
    /**
     * Must be set before init to stop Bugsnag from starting at all.
     */
    var disableLogging: Boolean = false

    fun init(applicationContext: Context) {
        if (disableLogging) return
        Bugsnag.start(applicationContext)
    }

    fun setUserId(
        serverName: String?,
        clientId: String?,
        userName: String?,
        userId: Long?,
        displayName: String
    ) {
        if (disableLogging) return
        // Skips linking when userName is empty or clientId is empty or "0". For example clientId
        // "0" links nobody.
        if (userName.isNullOrEmpty() || (clientId.isNullOrEmpty() || clientId == "0")) {
            Log.v(
                "Bugsnag",
                "userName or clientId is not available, skipping... " +
                        "userName=$userName clientId=$clientId"
            )
            return
        }
        if (serverName.isNullOrEmpty()) {
            Log.v("Bugsnag", "Missing server data, skipping... serverName=$serverName ")
            return
        }
        // The user id combines server, client and login. For example "api.host", "12" and "u1"
        // give "api.host-12-u1".
        Bugsnag.setUser("$serverName-$clientId-$userName", userName, displayName)
        Bugsnag.addMetadata("user", "server", serverName)
        Bugsnag.addMetadata("user", "clientId", clientId)
        Bugsnag.addMetadata("user", "uid", userId)
        Bugsnag.addMetadata("user", "login", userName)
        Log.v("Bugsnag", " User linked!")
    }


    fun log(exception: Throwable) {
        if (disableLogging) return
        Bugsnag.notify(exception)
    }

    /**
     * Records only the URL; the cookie list is not written to the breadcrumb.
     */
    override fun saveSessionCookie(url: HttpUrl, cookies: List<Cookie>) {
        if (disableLogging) return
        Bugsnag.leaveBreadcrumb(
            "PHPSESSID-SAVE", mutableMapOf(
                "url" to url.toString()
            ), BreadcrumbType.REQUEST
        )
    }

    fun request(uuid: String, method: String, url: HttpUrl) {
        if (disableLogging) return
        Bugsnag.leaveBreadcrumb(
            "REQUEST", mapOf(
                "uuid" to uuid,
                "method" to method,
                "url" to url.toString()
            ), BreadcrumbType.REQUEST
        )
    }

    /**
     * Uses the same "REQUEST" name as request(); the uuid is what ties a response code to its
     * request.
     */
    fun response(uuid: String, code: Int, url: HttpUrl) {
        if (disableLogging) return
        Bugsnag.leaveBreadcrumb(
            "REQUEST", mapOf(
                "uuid" to uuid,
                "code" to code.toString(),
                "url" to url.toString(),
            ), BreadcrumbType.REQUEST
        )
    }

    /**
     * Clears both the user identity and the "user" metadata tab that setUserId filled.
     */
    fun removeUserData() {
        Bugsnag.setUser(null, null, null)
        Bugsnag.clearMetadata("user")
        Log.v("Bugsnag", " User unlinked")
    }


}
