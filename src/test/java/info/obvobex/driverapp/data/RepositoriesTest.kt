/*
 * Tests the job, POI, POI group and form repositories against the database of the app that
 * AppProcess.start returns. Each test calls a repository on Dispatchers.IO inside runBlocking. It
 * then reads the resulting rows straight from the AppDb DAOs, so it checks what was stored rather
 * than what the repository returned. The history, nearby-POI and form-in-progress tests each run a
 * sequence of calls whose order matters, because later calls edit or replace rows that earlier
 * ones wrote.
 */
package info.obvobex.driverapp.data

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil
import info.obvobex.driverapp.AppProcess
import info.obvobex.driverapp.app.App
import info.obvobex.lib.jobs.JobStatus
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.Recurrence
import info.obvobex.lib.jobs.models.SortingOption
import info.obvobex.lib.pois.data.PoiGroupEntity
import info.obvobex.lib.pois.data.SyncStatus
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup
import info.obvobex.server.FleetServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.joda.time.LocalDateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repositories' own rules, on the real App's database */
@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, and tearDown
     * stops it afterwards.
     */
    private val server = FleetServer().start()
    private val app: App = AppProcess.start(server)
    private val db = AppDb.getInstance(app)

    @After
    fun tearDown() = server.stop()

    /** The history's events, newest first, as type to title */
    private fun history(): List<Pair<Int, String>> {
        // The DAO's LiveData gets no value until it has an active observer, so it is observed
        // forever and eventually waits for the first value.
        val events = db.historyEventDao().all().apply { observeForever { } }
        AppProcess.eventually("history read") { events.value != null }
        // Sorting by descending id puts the last inserted event first, which is the order the
        // expected list is written in.
        return events.value!!.sortedByDescending { it.id }.map { it.type to it.title }
    }

    /**
     * The area field is π·r², so a 50 m radius gives about 7854 square metres.
     */
    private fun poi(name: String, centre: LatLng, radius: Double, localId: Long = 0, serverId: Long? = null, serverGroupId: Long? = null) =
        Poi(localId, serverId, name, centre.latitude, centre.longitude, radius, true, null, serverGroupId, "", Math.PI * radius * radius, null, null, true)

    @Test
    fun eachChangeOfAJobPoiOrGroupIsLoggedInTheHistory() {
        // All repository calls finish off the main thread before the history is read.
        runBlocking(Dispatchers.IO) { changeAJobPoiAndGroup() }
        // There are seven events for seven changes, newest first. The completion is titled with
        // the original objective because it updates from stored.toJob(), which was read before the
        // edit. The POI and group edits come from inserting again with the same local id.
        assertEquals(listOf(
            HistoryEvent.TYPE_EDIT_POI_GROUP to "Edited POI group: North", HistoryEvent.TYPE_CREATE_POI_GROUP to "Created POI group: North",
            HistoryEvent.TYPE_EDIT_POI to "Depot", HistoryEvent.TYPE_CREATE_POI to "Depot",
            HistoryEvent.TYPE_JOB_COMPLETED to "Visit depot", HistoryEvent.TYPE_JOB_EDITED to "Visit north depot",
            HistoryEvent.TYPE_JOB_CREATED to "Visit depot",
        ), history())
    }

    private suspend fun changeAJobPoiAndGroup() {
        val jobs = app.jobsRepository
        // The database starts empty, so single() below finds exactly this job.
        jobs.insert(Job(objective = "Visit depot", jobTypeId = null))
        val stored = db.jobsDao().getAll().single()
        // an edit keeps the job's status
        jobs.update(stored.toJob().copy(objective = "Visit north depot", status = 3), null, true)
        // The update above passed a null JobStatus, so the status 3 set through copy is what was
        // stored.
        assertEquals(3, db.jobsDao().getJobByLocalId(stored.localId)!!.status)
        // A status with the completed role moves the stored status to its id, 5, and logs a
        // completion event rather than an edit.
        jobs.update(stored.toJob(), JobStatus(5, "Done", "#00ff00", JobStatus.COMPLETED_ROLE, 0), true)
        assertEquals(5, db.jobsDao().getJobByLocalId(stored.localId)!!.status)

        val poiId = app.poiRepository.insertPoi(poi("Depot", LatLng(-34.6, -58.4), 50.0))
        // Inserting again with the first insert's local id updates that POI instead of adding one,
        // so an edit is logged.
        app.poiRepository.insertPoi(poi("Depot", LatLng(-34.6, -58.4), 60.0, poiId, serverId = 77))
        val groupId = app.poiGroupRepository.insertOrUpdatePoiGroup(PoiGroup(0, null, "North", "#ff0000"))
        // Passing the returned local id makes this an update of the same group.
        app.poiGroupRepository.insertOrUpdatePoiGroup(PoiGroup(groupId, 88, "North", "#0000ff"))
    }

    @Test
    fun serverJobsReplaceTheInstancesTheirRecurrenceExcepts() = runBlocking(Dispatchers.IO) {
        val other = Job(id = 102, objective = "Other", jobTypeId = null)
        // This row is stored first, next to the unrelated job 102, so the next update can be seen
        // to delete it.
        val instance = Job(id = 100_000_000_002, objective = "Daily visit, day 2", jobTypeId = null)
        app.jobsRepository.updateJobs(listOf(other, instance), false)
        val daily = Job(id = 100, objective = "Daily visit", jobTypeId = null,
            recurrence = Recurrence(Recurrence.FREQUENCY_DAILY, 1, LocalDateTime(2030, 1, 1, 0, 0), listOf(2L)))
        // The daily job's recurrence lists 2 among its exceptions. After this update the earlier
        // row is gone, while job 102 (in both lists) and the recurring job itself remain.
        app.jobsRepository.updateJobs(listOf(daily, other), false)

        assertNull(db.jobsDao().getJobById(100_000_000_002))
        assertNotNull(db.jobsDao().getJobById(102))
        assertNotNull(db.jobsDao().getJobById(100))
    }

    @Test
    fun jobsOrderAndSortingAreKept() = runBlocking(Dispatchers.IO) {
        val jobs = app.jobsRepository
        // With nothing stored, the order is an empty map rather than null.
        assertEquals(emptyMap<Long, Int>(), jobs.getJobsOrder())
        jobs.storeJobsOrder(mapOf(7L to 0, 3L to 1))
        assertEquals(mapOf(7L to 0, 3L to 1), jobs.getJobsOrder())

        jobs.setLastSortingOptionForKey(2, SortingOption.STATUS)
        assertEquals(SortingOption.STATUS, jobs.lastSortingOptionForKey(2))
        // Key 1 was never set, so it falls back to HOUR; setting key 2 does not affect it.
        assertEquals(SortingOption.HOUR, jobs.lastSortingOptionForKey(1))
    }

    @Test
    fun poisNearALocationComeSmallestContainingFirstThenByDistanceAndKeepTheirNames() = runBlocking(Dispatchers.IO) {
        val here = LatLng(-34.6, -58.4)
        // This group's server id 5 is the value Kiosk's serverGroupId points to, which is how the
        // result links Kiosk to this group's local id.
        val groupId = db.poiGroupDao().insert(PoiGroupEntity(serverId = 5, name = "North", color = "#ff0000", eventId = null))
        // Offsets are metres from here at a bearing in degrees: Gate is 20 m north, Kiosk 120 m
        // east and Far shop 500 m east. The rows are written as synced through the DAO, not
        // through the repository.
        listOf(
            poi("Yard", here, 300.0),
            poi("Gate", SphericalUtil.computeOffset(here, 20.0, 0.0), 60.0),
            poi("Kiosk", SphericalUtil.computeOffset(here, 120.0, 90.0), 50.0, serverGroupId = 5),
            poi("Far shop", SphericalUtil.computeOffset(here, 500.0, 90.0), 50.0),
        ).forEach { db.poiDao().insert(it.toPoiEntity(SyncStatus.SYNCED, null)) }

        val near = PoiRepository(app).retrievePoisNearLocation(here)
        // Distance is measured to the edge and is zero when inside. Yard (300 m) and Gate (60 m
        // radius, 20 m away) both contain here, and the smaller Gate comes first. Kiosk is 120 −
        // 50 = 70 m away. Far shop is 450 m from its edge and is left out.
        assertEquals(listOf("Gate" to 0, "Yard" to 0, "Kiosk" to 70), near.map { it.poi.name to it.distance })
        assertEquals(groupId, near.last().group!!.localId)
        // a new POI may not take a nearby one's name
        assertFalse(app.poiRepository.areParamsValidForNewPoi(here, "gate"))
        // The name check above ignores case, so "gate" clashes with the nearby Gate. Far shop is
        // not near enough to block its name.
        assertTrue(app.poiRepository.areParamsValidForNewPoi(here, "Far shop"))
    }

    @Test
    fun aLargeRoundPoiIsFoundFromAPointInsideItNearItsEdge() = runBlocking(Dispatchers.IO) {
        val here = LatLng(-34.6, -58.4)
        // The centre is 550 m south, inside the 600 m radius, so here lies 50 m within the edge
        // and the distance is 0.
        db.poiDao().insert(poi("Port", SphericalUtil.computeOffset(here, 550.0, 180.0), 600.0).toPoiEntity(SyncStatus.SYNCED, null))

        assertEquals(listOf("Port" to 0), PoiRepository(app).retrievePoisNearLocation(here).map { it.poi.name to it.distance })
    }

    @Test
    fun aFormInProgressIsKeptPerJobUntilCompleted() = runBlocking(Dispatchers.IO) {
        val forms = app.formsRepository
        // Only calls whose fifth argument is 9 are read back by getAllFromJob(9); this first call,
        // with null there, is not among them.
        forms.storeFormInProgress(302, "Delivery", "{}", 1, null, 1, false)
        // This call and the next share form 302 and job 9 and end up as one row, which the next
        // call marks completed with {"a":2}.
        forms.storeFormInProgress(302, "Delivery", "{\"a\":1}", 1, 9, 2, false)
        forms.storeFormInProgress(302, "Delivery", "{\"a\":2}", 2, 9, 3, true)
        // Sets response id 55 on that completed row before anything new is stored.
        forms.updateResponseIdOfFormInProgress(302, 9, 55)
        // Storing again after completion adds a second, uncompleted row with response id 0 instead
        // of overwriting the completed one.
        forms.storeFormInProgress(302, "Delivery", "{}", 0, 9, 4, false)

        assertEquals(listOf(Triple("{\"a\":2}", true, 55L), Triple("{}", false, 0L)),
            db.pendingFormDao().getAllFromJob(9).map { Triple(it.responses, it.completed, it.responseId) })
    }
}
