package info.obvobex.lib.refuels.api

import info.obvobex.lib.auth.CredentialsSessionData
import info.obvobex.lib.refuels.models.Refuel
import java.net.URLDecoder
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

// Against a MockWebServer until the fleet server's stand-in can serve these calls.
class RefuelsApiTest {

    private val server = MockWebServer()
    private val refuel = Refuel(
        id = 4, vehicleId = 7, vehicleName = "Truck 7", licensePlate = "AB 123 CD", total = 52.3, liters = 40.5,
        poiId = 31, gasStationName = "North Station", fuelType = "Diesel", receiptId = "R-991",
        odometer = "120345", notes = "Full tank", timestamp = 1700000000000, app = "android-driver", eventId = 9
    )

    @Before
    fun startServer() {
        server.start()
    }

    @After
    fun stopServer() {
        server.shutdown()
    }

    private fun api() = RefuelsApi(OkHttpClient(), CredentialsSessionData(server.url("/").toString(), "fleet", "ana", "secret"))

    private fun postedJson(body: String) = JSONObject(URLDecoder.decode(body.removePrefix("json="), "UTF-8"))

    @Test
    fun storeFuelFormPostsTheRefuelJson() {
        server.enqueue(MockResponse().setBody("""{"success":true}"""))

        assertTrue(api().storeFuelForm(refuel).success)

        val request = server.takeRequest()
        assertEquals("POST /api/refuel HTTP/1.1", request.requestLine)
        val json = postedJson(request.body.readUtf8())
        assertEquals(
            setOf("vehicle_id", "vehicle_name", "licensePlate", "total", "liters", "poi_id", "gasStationName",
                "fuelType", "receiptId", "odometer", "notes", "timestamp", "app"),
            json.keys().asSequence().toSet()
        )
        assertEquals(7L, json.getLong("vehicle_id"))
        assertEquals(52.3, json.getDouble("total"), 0.0)
        assertEquals("120345", json.getString("odometer"))
        assertEquals(1700000000000, json.getLong("timestamp"))
    }

    @Test
    fun aFirst401LogsInAndRunsTheCallAgain() {
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"success":false}"""))
        server.enqueue(MockResponse().setBody("""{"success":true}"""))
        server.enqueue(MockResponse().setBody("""{"success":true}"""))

        val response = api().storeFuelForm(refuel)

        assertTrue(response.success)
        assertEquals(200, response.httpCode)
        assertEquals("/api/refuel", server.takeRequest().path)
        val login = server.takeRequest()
        assertEquals("/login.php", login.path)
        assertTrue(login.body.readUtf8().contains("username=ana"))
        assertEquals("North Station", postedJson(server.takeRequest().body.readUtf8()).getString("gasStationName"))
    }

    @Test
    fun anErrorReplyIsParsedWithItsCode() {
        server.enqueue(MockResponse().setResponseCode(500).setBody("""{"success":false,"errorMsg":"Unknown vehicle"}"""))

        val response = api().storeFuelForm(refuel)

        assertFalse(response.success)
        assertEquals("Unknown vehicle", response.errorMsg)
        assertEquals(500, response.httpCode)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun anEmptySearchReplyFindsNoPoi() {
        server.enqueue(MockResponse().setResponseCode(204))

        assertEquals(listOf<Any>(), api().searchPoisByName("North"))
    }
}
