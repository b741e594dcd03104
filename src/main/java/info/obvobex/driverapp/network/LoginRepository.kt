/*
 * Logs in again against the service. It reads the stored tokens and credentials from App and
 * prefers token login, then credential login. After a login it counts as good, it fetches prefs
 * and stores them on App. A 401 result from that chain calls the optional logout listener.
 * Failures come back as LoginResponse codes, with 0 when an exception was caught.
 */
package info.obvobex.driverapp.network

import android.content.Context
import android.util.Log
import info.obvobex.driverapp.app.App
import info.obvobex.lib.auth.StsaPrefs
import java.io.IOException
import java.net.HttpURLConnection
import retrofit2.Response

class LoginRepository(
    private val context: Context,
    private val service: StsaInterface,
    private val logoutListener: Api.LogoutListener? = null
) {

    /**
     * Only a refused login with code 401 notifies the listener; other failures, such as code 0
     * after an exception, are ignored here.
     */
    fun loginWithLogoutBroadcastOnFailure() {
        val response = login()
        if(!response.success) {
            if(response.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
               logoutListener?.onLogout()
            }
        }
    }

    private fun login(): LoginResponse {
        val app = context.applicationContext as App
        val domain = app.client
        val username = app.user
        val pwd = app.password
        val token = app.token
        val refreshToken = app.refreshToken
        // Tokens win when both are non-empty; an empty token with full credentials uses the
        // password login, and neither gives a made-up 401 so the listener fires.
        return when {
            validTokens(token, refreshToken) -> loginWithToken(token, refreshToken)
            // validCredentials has already ruled out null, so these !! casts cannot throw.
            validCredentials(domain, username, pwd) -> loginWithCredentials(domain!!, username!!, pwd!!)
            else -> LoginResponse(HttpURLConnection.HTTP_UNAUTHORIZED)
        }
    }

    private fun validTokens(token: String, refreshToken: String): Boolean =
        token.isNotEmpty() && refreshToken.isNotEmpty()

    private fun validCredentials(domain: String?, username: String?, pwd: String?) =
        !domain.isNullOrEmpty() && !username.isNullOrEmpty() && !pwd.isNullOrEmpty()

    fun loginWithCredentials(client: String, user: String, password: String): LoginResponse {
        try {
            val r = service.login(client, user, password, "1", "1").execute()
            // Without a body the HTTP status becomes the code; a parsed body keeps its own code,
            // unlike loginWithToken.
            val loginResponse = r.body() ?: LoginResponse(r.code())
            // A 3xx reply also counts as logged in and triggers the prefs fetch.
            if(r.isSuccessful || r.isRedirect) {
                val application = context.applicationContext as App
                application.setPrefs(prefsWithoutRetry())
            }
            return loginResponse
        } catch (e: Exception) {
            Log.e("LOGIN", e.message ?: "")
            e.printStackTrace()
            return LoginResponse(0)
        }
    }

    /**
     * Runs the prefs call once with no relogin; a reply without a body gives null prefs.
     */
    private fun prefsWithoutRetry(): StsaPrefs? {
        val response = service.prefs().execute()
        return response.body()?.data
    }

    fun loginWithToken(token: String, refreshToken: String): LoginResponse {
        return try {
            val response = service.loginWithToken(token, refreshToken).execute()
            val loginResponse= response.body() ?: LoginResponse(0)
            // Overwrites any code from the body with the HTTP status, so a 401 reaches the
            // listener check.
            loginResponse.code = response.code()
            if(loginResponse.success) {
                val application = context.applicationContext as App
                application.setPrefs(prefsWithoutRetry())
            }
            loginResponse
        } catch (e: IOException) {
            e.printStackTrace()
            LoginResponse(0)
        }

    }

}

/**
 * Integer division: 302 / 100 = 3, so every code from 300 to 399 counts.
 */
val Response<*>.isRedirect: Boolean
    get() = code() / 100 == 3
