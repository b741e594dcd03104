package info.obvobex.lib.auth

import okhttp3.OkHttpClient

/**
 * What the application hands the libraries to reach the server as the logged-in user.
 */
interface AuthApiClient {
    val httpClient: OkHttpClient
    val sessionData: SessionData
    val baseUrl: String
    val stsaPrefs: StsaPrefs
    val appVersionName: String

    /** Called when the session ends because the server refused to log in again */
    fun onLogoutReceived()
}
