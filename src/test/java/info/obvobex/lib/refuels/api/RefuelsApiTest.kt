/*
 * Calls RefuelsApi.storeFuelForm against a FleetServer set up per test. With the right password
 * the call succeeds with 200, and the server holds exactly one refuel whose fields match the
 * model. The wrong password ends as a failure carrying 401, with nothing stored.
 */
package info.obvobex.lib.refuels.api

import info.obvobex.lib.auth.CredentialsSessionData
import info.obvobex.lib.refuels.models.Refuel
import info.obvobex.server.FleetServer
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.CookieManager

/**
 * Against the fleet server's stand-in: the first call has no session, so it logs in and runs again.
 */
class RefuelsApiTest {

    private val server = FleetServer().start().also { it.trust() }
    private val refuel = Refuel(
        id = 4, vehicleId = 101, vehicleName = "Van 1", licensePlate = "AB 123 CD", total = 52.3, liters = 40.5,
        poiId = 31, gasStationName = "North Station", fuelType = "Diesel", receiptId = "R-991",
        odometer = "120345", notes = "Full tank", timestamp = 1700000000000, app = "android-driver", eventId = 9
    )

    @After
    fun stopServer() = server.stop()

    /**
     * Each call builds a client with a fresh in-memory CookieManager. A cookie the login sets can
     * be sent on the retry, and no session carries over between tests.
     */
    private fun api(password: String) = RefuelsApi(
        OkHttpClient.Builder().cookieJar(JavaNetCookieJar(CookieManager())).build(),
        CredentialsSessionData(server.url, "demo", "dana", password)
    )

    @Test
    fun storeFuelFormLogsInAfterA401AndStoresTheRefuel() {
        val response = api("dana123").storeFuelForm(refuel)

        assertTrue(response.success)
        assertEquals(200, response.httpCode)
        val stored = server.refuels.single()
        // The stored JSON mixes key styles: vehicle_id is snake_case while gasStationName is
        // camelCase.
        assertEquals(101L, stored["vehicle_id"].asLong)
        assertEquals(40.5, stored["liters"].asDouble, 0.0)
        assertEquals("North Station", stored["gasStationName"].asString)
        assertEquals("120345", stored["odometer"].asString)
    }

    @Test
    fun aRefusedLoginReachesTheCallerAsAFailure() {
        val response = api("wrong").storeFuelForm(refuel)

        assertFalse(response.success)
        assertEquals(401, response.httpCode)
        assertTrue(server.refuels.isEmpty())
    }
}
