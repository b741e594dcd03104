/*
 * Callback for recording session cookies saved for a URL; CrashReporting implements it.
 */
package info.obvobex.driverapp.app

import okhttp3.Cookie
import okhttp3.HttpUrl

interface SessionReporting {
    fun saveSessionCookie(url: HttpUrl, cookies: List<Cookie>)
}
