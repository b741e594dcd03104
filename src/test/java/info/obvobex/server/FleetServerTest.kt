package info.obvobex.server

import android.app.Application
import java.net.CookieManager
import java.net.CookiePolicy
import okhttp3.FormBody
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The stand-in over https under Robolectric: log in, read and change the vehicle state, and a 401
 * for a default client that has no session.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FleetServerTest {
    private val server = FleetServer().start().also { it.trust() }

    @After
    fun stop() = server.stop()

    private fun OkHttpClient.call(path: String, form: FormBody? = null) = newCall(
        Request.Builder().url(server.url + path).apply { if (form != null) post(form) }.build()
    ).execute().use { it.code to it.body!!.string() }

    @Test
    fun loginThenStateAndNoCookieGets401() {
        val client = OkHttpClient.Builder().cookieJar(JavaNetCookieJar(CookieManager(null, CookiePolicy.ACCEPT_ALL))).build()
        val login = FormBody.Builder().add("client", "demo").add("username", "dana").add("password", "dana123")
            .add("rememberMe", "1").add("retcode", "1").build()
        assertEquals(200 to """{"success":true}""", client.call("login.php?via=android-driver-4.3.9", login))

        val state = client.call("ajax/app/driver.php?cmd=getState&via=android-driver-4.3.9")
        assertTrue(state.second, state.second.contains(""""licensePlate":"AB 123 CD""""))
        client.call("ajax/app/driver.php?cmd=updateState", FormBody.Builder().add("vehicle_status", "2").build())
        assertEquals(2L, server.vehicleState(101)!!["vehicle"].asJsonObject["status"].asLong)

        assertEquals(401, OkHttpClient().call("ajax/prefs.php").first)
    }
}
