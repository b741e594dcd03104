package info.obvobex.lib.refuels.ui

import android.app.Application
import info.obvobex.lib.auth.AuthApiClient
import info.obvobex.lib.auth.CredentialsSessionData
import info.obvobex.lib.auth.SessionData
import info.obvobex.lib.auth.StsaPrefs
import okhttp3.OkHttpClient

/** An application that hands the refuels screens a session on [serverUrl]. */
class RefuelsTestApp : Application(), AuthApiClient {

    companion object {
        var serverUrl = "http://localhost/"
    }

    override val httpClient = OkHttpClient()
    override val sessionData: SessionData get() = CredentialsSessionData(serverUrl, "fleet", "ana", "secret")
    override val baseUrl: String get() = serverUrl
    override val stsaPrefs = StsaPrefs()
    override val appVersionName = "test"

    override fun onLogoutReceived() {}
}
