/*
 * Runs the app's background workers through their real scheduling against a local FleetServer. It
 * then polls with eventually until the device database or the server's recorded requests show the
 * expected result. Each test starts the app process with a stored client, user and password so the
 * workers can log in, and the server is stopped after every test. Two tests also drain the main
 * looper and read Bugsnag-tagged logs to check that no WarningException or CriticalErrorException
 * was reported while the work ran.
 */
package info.obvobex.driverapp.services

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import info.obvobex.driverapp.AppProcess
import info.obvobex.driverapp.AppProcess.db
import info.obvobex.driverapp.AppProcess.eventually
import info.obvobex.driverapp.app.App
import info.obvobex.driverapp.forms.FormsListViewModel
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.Recurrence
import info.obvobex.lib.pois.data.SyncStatus
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup
import info.obvobex.lib.refuels.models.Refuel
import info.obvobex.server.FleetServer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Each worker as the app schedules it, against the fleet server's stand-in: what it stored on the
 * device or sent to the server.
 */
@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    /**
     * A fresh server for each test, since JUnit builds a new instance per test.
     */
    private val server = FleetServer().start()
    private lateinit var app: App

    @Before
    fun setUp() {
        app = AppProcess.start(server)
        app.client = "demo"
        app.user = "dana"
        // These are the credentials the workers' HTTP client logs in with.
        app.password = "dana123"
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun downloadsStoreFormsPoisStatesAndUsers() {
        // All four downloads are scheduled before any check, so they may finish in any order. Each
        // check below waits only for its own table.
        DownloadFormsWorker.scheduleFormsDownload()
        DownloadPoisWorker.schedulePoisDownload()
        StatesDownloadWorker.scheduleDownload(app)
        UsersDownloadWorker.scheduleDownload(app)

        eventually("active forms stored") { app.db { formDao().idList() }.sorted() == listOf(301L, 302L) }
        eventually("active POIs stored") { app.db { poiDao().count() } == 5 }
        // This is read without polling, after the POI count has settled. So the groups must be
        // stored no later than the POIs.
        assertEquals(listOf(1L, 2L, 3L), app.db { poiGroupDao().getPoiGroups() }.mapNotNull { it.serverId }.sorted())
        eventually("vehicle states stored") { app.db { statesDao().count() } == 4 }
        eventually("users stored") { app.db { usersDao().getById(13) } != null }
    }

    @Test
    fun anInspectionFormAndItsSignatureAreUploaded() {
        // A real PNG in the cache directory gives the upload worker picture bytes to read from the
        // uri and path named in responseDisplay.
        val signature = File(app.cacheDir, "signature.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // A signature answer's responseDisplay is a JSON array, written as a string, of objects
        // holding uri and path.
        val image = JSONObject().put("uri", Uri.fromFile(signature).toString()).put("path", signature.path)
        val responses = JSONObject().put("id", 301).put("title", "Daily vehicle inspection")
            .put("location", JSONObject()).put("vehicle_id", 101)
            .put("responseStack", JSONArray().put(JSONObject().put("id", 11).put("type", "signature")
                .put("response", "signed").put("responseDisplay", JSONArray().put(image).toString())
                .put("duration", 0).put("photosInfo", "").put("repetition", 0)))

        // As the forms list stores a filled form and schedules its upload
        FormsListViewModel(app).storeForm(301, "Daily vehicle inspection", responses.toString(),
            System.currentTimeMillis(), 101, "Van 1", 11) { FormsUploadWorker.scheduleFormUpload(it) }

        // The form response and the signature are sent separately and are checked one at a time.
        eventually("form response sent") { server.formResponses.size == 1 }
        assertEquals(101L, server.formResponses.single()["vehicle_id"].asLong)
        eventually("signature sent") { server.photoCount == 1 }
        // Local id 1 is the first completed form stored in this fresh database. The form row and
        // the composed picture rows must both be gone once they have been sent.
        eventually("form and its picture removed once sent") {
            app.db { completedFormDao().getByDatabaseId(1) == null && composedPictureResponseDao().all().isEmpty() }
        }
    }

    @Test
    fun aNewJobIsCreatedOnTheServerAndKeepsItsId() {
        val job = Job(objective = "Deliver to Harbor Market", assignedUserId = 11, startDay = LocalDate.now(), jobTypeId = 2)
        // The job is inserted through the repository rather than a DAO, so the upload scheduling
        // happens as it does in the app.
        runBlocking { app.jobsRepository.insert(job) }

        eventually("job created") { server.createdJobs.any { it["objective"].asString == job.objective } }
        val created = server.createdJobs.single { it["objective"].asString == job.objective }
        // After creation, the local row must carry the id the server assigned and no longer be
        // marked pendingUpdate.
        eventually("server id kept") {
            app.db { jobsDao().getAll() }.single { it.objective == job.objective }.let { it.id == created["id"].asLong && !it.pendingUpdate }
        }
        // it had no earlier upload to cancel
        shadowOf(Looper.getMainLooper()).idle()
        // Draining the main looper first lets any queued report reach the log before it is read.
        // No message from a WarningException may be present.
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag("Bugsnag").filter { it.throwable is WarningException }.map { it.throwable.message })
    }

    @Test
    fun aJobsDatesAreSentInUtc() {
        val zone = DateTimeZone.getDefault()
        // Local time is UTC−3 for this test, so 22:00 local time is 01:00 UTC on the next day.
        DateTimeZone.setDefault(DateTimeZone.forOffsetHours(-3))
        try {
            val daily = Recurrence(Recurrence.FREQUENCY_DAILY, 1, LocalDateTime(2030, 1, 31, 22, 0), emptyList())
            runBlocking { app.jobsRepository.insert(Job(objective = "Daily round", creationDateTime = LocalDateTime(2030, 1, 1, 22, 0), recurrence = daily, jobTypeId = null)) }

            eventually("job created") { server.createdJobs.any { it["objective"].asString == "Daily round" } }
            val created = server.createdJobs.single { it["objective"].asString == "Daily round" }
            // 2030-01-01 22:00 at −3 becomes 2030-01-02 01:00 UTC. The recurrence end, 2030-01-31
            // 22:00, likewise rolls into the next month as 2030-02-01 01:00.
            assertEquals("2030-01-02 01:00:00", created["creation_date"].asString)
            assertEquals("2030-02-01 01:00:00", created["recurrence_end_date"].asString)
        } finally {
            // The zone is restored in finally, so a failed assertion does not leave UTC−3 as the
            // default for later tests.
            DateTimeZone.setDefault(zone)
        }
    }

    @Test
    fun poiGroupsAndPoisAreCreatedAndUpdated() {
        // As the group picker and the place editor store them
        runBlocking { app.poiGroupRepository.insertOrUpdatePoiGroup(PoiGroup(0, null, "Bakeries", "#795548")) }
        runBlocking(Dispatchers.IO) {
            app.poiRepository.insertPoi(Poi(0, null, "Corner Bakery", -34.60, -58.40, 30.0, true, null, null, "", 2827.0, null, null, true))
            // Unlike the first place, this one carries 203, a place the server already lists. The
            // check below expects that place to be updated on the server, not created.
            app.poiRepository.insertPoi(Poi(0, 203, "Green Grocer & Co", -34.5880, -58.4300, 50.0, true, null, 2, "", 7854.0, null, null, true))
        }

        eventually("group created") { server.createdGroups.any { it["name"].asString == "Bakeries" } }
        eventually("POI created") { server.createdPois.any { it["name"].asString == "Corner Bakery" } }
        eventually("POI updated") { server.pois.single { it["id"].asLong == 203L }["name"].asString == "Green Grocer & Co" }
        eventually("sent ones marked synced") {
            // Local id 1 is the first group and also the first place stored in this fresh
            // database. Each must end as SYNCED once it has been sent.
            app.db { poiGroupDao().getPoiGroupByLocalId(1)?.status == SyncStatus.SYNCED && poiDao().getPoiByLocalId(1)?.status == SyncStatus.SYNCED }
        }
        // The newly created place must keep the id the server assigned to it.
        assertEquals(server.createdPois.single()["id"].asLong, app.db { poiDao().getPoiByLocalId(1)!!.serverId })
        // none of them had an earlier upload to cancel
        shadowOf(Looper.getMainLooper()).idle()
        // As in the job test, the looper is drained first. Here no CriticalErrorException message
        // may appear in the Bugsnag log.
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag("Bugsnag").filter { it.throwable is CriticalErrorException }.map { it.throwable.message })
    }

    @Test
    fun aRefuelIsUploaded() {
        val refuel = Refuel(vehicleId = 101, vehicleName = "Van 1", licensePlate = "AB 123 CD", total = 80.0, liters = 40.0,
            poiId = 205, gasStationName = "Fuel Station Libertador", fuelType = "diesel", receiptId = "R-1",
            odometer = "120500", notes = "", timestamp = System.currentTimeMillis(), app = "driver")
        // The result of the DAO insert is what the upload is scheduled with.
        RefuelsUploadWorker.scheduleRefuelUpload(app.db { refuelsDao().insert(refuel) })

        // singleOrNull keeps the check false both while nothing has arrived and if more than one
        // refuel has.
        eventually("refuel sent") { server.refuels.singleOrNull()?.get("receiptId")?.asString == "R-1" }
    }
}
