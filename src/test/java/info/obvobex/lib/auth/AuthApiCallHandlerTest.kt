/*
 * Tests AuthApiCallHandler's execWithRetry and execWithRetryStr against a MockWebServer whose
 * queue dispatcher answers requests in order. Retrofit calls are built against the server's base
 * URL. Each test queues replies and checks what the handler returns or throws. The server's
 * request count shows how many times a call was sent.
 */
package info.obvobex.lib.auth

import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.POST
import java.io.IOException

/**
 * The retrying calls against a server that answers each request with the next queued reply.
 */
class AuthApiCallHandlerTest {

    /**
     * An empty subclass of StsaApiResponse, used so Gson can map the success, errorMsg and
     * httpCode fields read by the tests.
     */
    class Reply : StsaApiResponse()

    interface Service {
        @POST("api/store")
        fun store(): Call<Reply>

        @POST("api/store")
        fun storeText(): Call<String>
    }

    /** Past the queued replies it answers 404 at once */
    private val server = MockWebServer().apply { (dispatcher as QueueDispatcher).setFailFast(true) }
    /**
     * The handler gets a plain OkHttpClient and credentials aimed at the same server, so any login
     * it attempts would also hit the queue.
     */
    private val handler = AuthApiCallHandler(OkHttpClient(), CredentialsSessionData(server.url("/").toString(), "demo", "dana", "dana123"))
    /**
     * The scalars converter is added before Gson, so a Call<String> gets the raw body while
     * Call<Reply> is parsed as JSON.
     */
    private val service = Retrofit.Builder().baseUrl(server.url("/"))
        .addConverterFactory(ScalarsConverterFactory.create()).addConverterFactory(GsonConverterFactory.create())
        .build().create(Service::class.java)

    @After
    fun stopServer() = server.shutdown()

    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun anErrorOtherThan401IsSentOnceAndReturned() {
        reply(500, """{"success":false,"errorMsg":"Try later"}""")
        // A 500 with a JSON body is parsed into the reply, carrying the HTTP code along with the
        // message.
        val parsed = handler.execWithRetry { service.store() }
        assertEquals(500, parsed.httpCode)
        assertEquals("Try later", parsed.errorMsg)

        reply(400, "Refused")
        // The string variant returns the body of a 400 unchanged.
        assertEquals("Refused", handler.execWithRetryStr { service.storeText() })
        // Each call reached the server once, so neither error led to a retry.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun anErrorPageIsAnIOExceptionAndAnEmptyReplyANewResponse() {
        reply(502, "<html><body>Bad gateway</body></html>")
        // An HTML error page that cannot be parsed as JSON surfaces as an IOException.
        assertThrows(IOException::class.java) { handler.execWithRetry { service.store() } }

        reply(204, "")
        // A 204 with an empty body yields a new reply object, whose success is false.
        assertFalse(handler.execWithRetry { service.store() }.success)
    }
}
