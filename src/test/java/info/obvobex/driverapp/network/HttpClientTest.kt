package info.obvobex.driverapp.network

import info.obvobex.apirepository.model.SendResult
import info.obvobex.driverapp.AppProcess
import info.obvobex.driverapp.app.App
import info.obvobex.driverapp.data.JobEntity
import info.obvobex.driverapp.data.toApiJob
import info.obvobex.server.FleetServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's calls against the fleet server's stand-in: a 401 logs in again with the stored
 * credentials and retries; a refused login logs out; an error reply is a failure.
 */
@RunWith(RobolectricTestRunner::class)
class HttpClientTest {
    private val server = FleetServer().start()
    private lateinit var app: App

    @Before
    fun setUp() {
        app = AppProcess.start(server)
        app.client = "demo"
        app.user = "dana"
    }

    @After
    fun tearDown() = server.stop()

    private fun fetchUsers() = ApiUsersRepository(app.api.service, app.api.httpClient).fetchUsers()

    @Test
    fun a401LogsInAgainAndRetriesOnce() {
        app.password = "dana123"

        val users = fetchUsers()

        assertTrue(users.success)
        assertEquals(3, users.data.size)
        assertEquals(listOf("GET /ajax/app/users.php", "POST /login.php", "GET /ajax/prefs.php", "GET /ajax/app/users.php"),
            server.requests.map { it.substringBefore("?") })
        assertFalse(loggedOut())
    }

    @Test
    fun aRefusedLoginLogsOut() {
        app.password = "wrong"

        assertFalse(fetchUsers().success)
        assertTrue(loggedOut())
    }

    @Test
    fun anErrorReplyIsAFailure() {
        app.password = "dana123"

        // A job without an objective: the server answers 400 with success false
        val result = AppApiJobsRepository(app.api.service, app.api.httpClient).createJob(JobEntity(jobTypeId = null).toApiJob())

        assertEquals(SendResult.Type.FAIL_MANUAL, result.type)
        assertTrue(server.createdJobs.isEmpty())
    }

    @Test
    fun anAddressErrorReplyIsNoAddress() {
        app.password = "dana123"

        // The stand-in knows no address: it answers 404 with success false and no data
        assertNull(runBlocking { app.appApiPoiRepository.fetchAddress(-34.6, -58.4) })
    }

    private fun loggedOut() = shadowOf(app).broadcastIntents.any { it.action == "info.obvobex.driverapp.logout.LOGOUT" }
}
