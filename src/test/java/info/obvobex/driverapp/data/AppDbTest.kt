/*
 * Checks the queries of each DAO of the app's Room database against a fresh in-memory database
 * built for every test, with the plain Application so the app's own start-up never runs. Queries
 * run on the calling thread, so inserts and reads follow one another in order; LiveData results
 * are read through now, which observes and runs the main looper, and Flow results through first.
 * getInstanceBuildsOneDatabaseWithItsConverters instead checks AppDb.getInstance, the shared
 * instance the app uses. Each test seeds rows, then asserts the filters, ordering, replacement and
 * cleanup rules the queries keep.
 */
package info.obvobex.driverapp.data

import android.app.Application
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.room.Room
import info.obvobex.apirepository.model.ApiJobStatus
import info.obvobex.apirepository.model.ApiJobType
import info.obvobex.apirepository.model.ApiUser
import info.obvobex.driverapp.models.State
import info.obvobex.formslib.data.ComposedPictureResponse
import info.obvobex.formslib.data.Form
import info.obvobex.lib.jobs.JobStatus
import info.obvobex.lib.jobs.models.JobType
import info.obvobex.lib.jobs.models.LatestLocation
import info.obvobex.lib.jobs.models.Recurrence
import info.obvobex.lib.jobs.models.User
import info.obvobex.lib.pois.data.PoiGroupEntity
import info.obvobex.lib.pois.data.SyncStatus
import info.obvobex.lib.pois.data.SyncStatusConverter
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiImage
import info.obvobex.lib.refuels.models.Refuel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import org.joda.time.LocalTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppDbTest {

    /**
     * Rebuilt in setUp and closed in tearDown, so no rows carry over from one test to the next.
     */
    private lateinit var db: AppDb

    @Before
    fun setUp() {
        // Built as AppDb.getInstance builds it, but in memory and running queries in place
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDb::class.java)
            .addTypeConverter(SyncStatusConverter())
            .allowMainThreadQueries()
            .setQueryExecutor { it.run() }
            .build()
    }

    @After
    fun tearDown() = db.close()

    /**
     * Room's LiveData computes its value only while observed and delivers it on the main thread;
     * the empty observer starts it and idle lets the value arrive. It returns null if nothing was
     * delivered.
     */
    private fun <T> LiveData<T>.now(): T? {
        observeForever { }
        shadowOf(Looper.getMainLooper()).idle()
        return value
    }

    /**
     * Only server id, name, position and group vary; every other Poi field is the same in all
     * these tests.
     */
    private fun poi(serverId: Long, name: String, lat: Double, lng: Double, groupId: Long? = null) =
        Poi(0, serverId, name, lat, lng, 50.0, true, null, groupId, "", 0.0, null, null, true)

    @Test
    fun getInstanceBuildsOneDatabaseWithItsConverters() {
        val app = RuntimeEnvironment.getApplication()
        // an earlier test's app left its own
        AppDb::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val instance = AppDb.getInstance(app)
        // Two calls with the same context give the very same object.
        assertSame(instance, AppDb.getInstance(app))
        // Counted on an IO thread, away from the main thread; a new database holds no groups.
        assertEquals(0, runBlocking(Dispatchers.IO) { instance.poiGroupDao().count() })
    }

    @Test
    fun jobsDao() {
        val jobs = db.jobsDao()
        val today = LocalDate.now()
        // The period runs from today to tomorrow as yyyy-MM-dd strings, the form the period
        // queries take.
        val (start, end) = today.toString("yyyy-MM-dd") to today.plusDays(1).toString("yyyy-MM-dd")
        // Carries a day, a date-time, an id list, a location and a recurrence, so its round trip
        // goes through every one of those column conversions.
        val visitJob = JobEntity(
            objective = "Visit depot", startDay = today, startDateTime = today.toLocalDateTime(LocalTime(10, 0)),
            formIds = listOf(5L, 6L), latestLocation = LatestLocation(-34.6, -58.4, 1700000000),
            recurrence = Recurrence(Recurrence.FREQUENCY_DAILY, 1, LocalDateTime(2030, 1, 1, 0, 0), listOf(3L)),
            pendingUpdate = true, jobTypeId = 2
        )
        // insert returns the new local ids in argument order; the tomorrow job's id is not needed.
        val (visit, _, undated) = jobs.insert(
            visitJob,
            JobEntity(objective = "Tomorrow", startDay = today.plusDays(1), jobTypeId = null),
            JobEntity(objective = "Undated", description = "fragile boxes", jobTypeId = null),
            JobEntity(id = 42, objective = "Done", status = 5, startDay = today,
                startDateTime = today.toLocalDateTime(LocalTime(8, 0)), closedDateTime = LocalDateTime.now(), jobTypeId = null)
        )
        // Equal to the inserted entity once its generated localId is set, so no field is lost on
        // the way.
        assertEquals(visitJob.copy(localId = visit), jobs.getJobByLocalId(visit))
        // today's period holds the open job at 10:00, not tomorrow's, and counts the completed one apart
        assertEquals(listOf(visit), runBlocking { jobs.getInsidePeriodWithoutRetryErrors(start, end).first() }.map { it.localId })
        assertEquals(1, jobs.countNotCancelledInsidePeriodWithoutRetryErrors(start, end))
        // listOf(5) names the statuses counted as completed, so job 42, whose status is 5, is the
        // one counted.
        assertEquals(1, jobs.countCompletedInsidePeriodWithoutRetryErrors(start, end, listOf(5)))
        // Only the job with no start day; the tomorrow job has one.
        assertEquals(listOf(undated), runBlocking { jobs.getWithoutDateAndWithoutRetryErrors().first() }.map { it.localId })
        assertEquals(1, jobs.countWithoutDateAndWithoutRetryErrors().now())
        // Job 42 has a start date and time but is not open, so only the 10:00 job comes back.
        assertEquals(listOf(visit), jobs.getAllOpenAndWithStartDateAndTime().map { it.localId })
        // The pattern brings its own % wildcards and matches on the description, not only on the
        // objective.
        assertEquals(listOf(undated), jobs.searchJobs("%fragile%").map { it.localId })
        assertEquals(1, jobs.countSameWithoutDate("Undated", 9, 0))
        // pending update
        assertNotNull(jobs.getByLocalIdWithPendingUpdate(visit))
        // Clears the flag, after which the lookup that requires it finds nothing.
        jobs.removePendingUpdate(visit)
        assertNull(jobs.getByLocalIdWithPendingUpdate(visit))
        // server sync: the closed job is not overwritten, open local jobs missing from the list come back
        val missing = jobs.insertOrUpdate(listOf(
            JobEntity(id = 42, objective = "Done again", jobTypeId = null),
            JobEntity(id = 7, objective = "New", jobTypeId = null)
        ))
        // Four local jobs against a sent list of 42 and 7: the 10:00, tomorrow and undated jobs
        // are missing from it, giving 3.
        assertEquals(3, missing.size)
        // The closed row keeps its objective although the list sent a new one.
        assertEquals("Done", jobs.getJobById(42)!!.objective)
        // A server id not yet stored is inserted.
        assertEquals("New", jobs.getJobById(7)!!.objective)
    }

    @Test
    fun historyEventDao() {
        val events = db.historyEventDao()
        val now = System.currentTimeMillis()
        // insert returns the row id, which then links the job, POI and group below to this event.
        val recent = events.insert(HistoryEvent(now, HistoryEvent.TYPE_JOB_CREATED, "Visit depot"))
        // Eight days back, past the seven-day window of all.
        events.insert(HistoryEvent(now - 8 * 24 * 3600 * 1000L, HistoryEvent.TYPE_REFUEL, "Old refuel"))
        // the last 7 days only
        assertEquals(listOf("Visit depot"), events.all().now()!!.map { it.title })
        // updateStatus returns the number of rows changed, so 1 means the event was found.
        assertEquals(1, events.updateStatus(recent, HistoryEvent.STATUS_OK))
        assertEquals(HistoryEvent.STATUS_OK, events.all().now()!!.single().status)
        // the event is found through the job, POI and group that link to it
        val jobLocalId = db.jobsDao().insertSingle(JobEntity(objective = "Visit depot", historyEventId = recent, jobTypeId = null))
        events.editHistoryEventStatusOfJobByLocalId(jobLocalId, HistoryEvent.STATUS_ERROR)
        assertEquals(HistoryEvent.STATUS_ERROR, events.all().now()!!.single().status)
        // toPoiEntity takes the sync status and the event id that links the POI to the event.
        val poiLocalId = db.poiDao().insert(poi(0, "Depot", -34.6, -58.4).toPoiEntity(SyncStatus.PENDING, recent))
        // One call sets the event's status and the POI's sync status and server id, so the POI is
        // found below by 77.
        events.editStatusOfPoi(poiLocalId, HistoryEvent.STATUS_OK, SyncStatus.SYNCED, 77)
        assertEquals(poiLocalId, db.poiDao().getPoiByServerId(77)!!.localId)
        assertEquals(SyncStatus.SYNCED, db.poiDao().getPoiByServerId(77)!!.status)
        assertEquals(HistoryEvent.STATUS_OK, events.all().now()!!.single().status)
        val groupLocalId = db.poiGroupDao().insert(PoiGroupEntity(serverId = null, name = "North", color = "#ff0000", status = SyncStatus.PENDING, eventId = recent))
        // The same for a group: the group becomes ERROR with server id 88 and the event becomes
        // STATUS_ERROR.
        events.editStatusOfPoiGroup(groupLocalId, HistoryEvent.STATUS_ERROR, SyncStatus.ERROR, 88)
        assertEquals(SyncStatus.ERROR, db.poiGroupDao().getPoiGroupByServerId(88)!!.status)
        assertEquals(HistoryEvent.STATUS_ERROR, events.all().now()!!.single().status)
    }

    @Test
    fun formDao() {
        val forms = db.formDao()
        // Replaces every stored form with this list.
        forms.deleteAllAndInsert(listOf(
            Form(1, "Vehicle check", null, null, "{}", 0, 1, null, null),
            Form(2, "Delivery note", null, null, "{}", 0, 0, arrayListOf(10L, 11L), null),
            Form(3, "Accident report", null, null, "{}", 0, 0, null, null)
        ))
        // form_type 1 is an inspection form
        assertEquals(listOf("Vehicle check"), forms.getInspectionForms().now()!!.map { it.title })
        assertEquals(1, forms.getInspectionFormsCount().now())
        // Form 3 comes before form 2, so the result is not in insertion order.
        assertEquals(listOf("Accident report", "Delivery note"), forms.getNonInspectionFormsList().map { it.title })
        // Only the listed ids are read, and form 1 drops out there as an inspection form.
        assertEquals(listOf("Delivery note"), runBlocking { forms.getNonInspectionFormsListByIdsAsFlow(listOf(1, 2)).first() }.map { it.title })
        // The id list comes back equal to what was stored.
        assertEquals(arrayListOf(10L, 11L), forms.getByServerId(2)!!.poiIds)
        // Form 3 is the only stored id not listed, so it is the one removed.
        forms.deleteNotInIds(listOf(1, 2))
        assertEquals(listOf(1L, 2L), forms.idList())
    }

    @Test
    fun completedFormDao() {
        val completed = db.completedFormDao()
        val loose = completed.insert(CompletedForm(7, "Delivery note", 1000, "{}", 0))
        val ofJob = completed.insert(CompletedForm(8, "Photo", 2000, "{}", 0, localJobId = 5))
        // the form of a job not yet uploaded is kept
        completed.deleteNormalWithoutJob()
        // The form with no local job is deleted.
        assertNull(completed.getByDatabaseId(loose))
        assertEquals(listOf(ofJob), completed.getByLocalJobId(5).map { it.dbId })
        // Moves the forms of local job 5 over to job id 500.
        completed.updateJobIdOfFormsByLocalJobId(5, 500)
        // next finds the remaining form, which now holds job id 500.
        assertEquals(500L, completed.next()!!.jobId)
        assertEquals("Photo", completed.all().single().name)
    }

    @Test
    fun pendingFormDao() {
        val pending = db.pendingFormDao()
        pending.insert(PendingForm(0, 0, 9, "Delivery note", 2, "{}", 5, null, 1000, completed = true))
        // Shares job 5 and form 9 with the completed row above but is not marked completed.
        val filling = pending.insert(PendingForm(0, 0, 9, "Delivery note", 1, "{}", 5, null, 2000))
        // only the completed row goes
        pending.deleteCompletedForJob(5, 9)
        assertEquals(listOf(filling), pending.getAllFromJob(5).map { it.id })
        assertEquals(filling, pending.getSinglePendingFormFromJobNotCompleted(5, 9)!!.id)
        assertEquals(listOf(filling), runBlocking { pending.getAllFromJobAsFlow(5).first() }.map { it.id })
        // The delete left no completed rows.
        assertTrue(pending.getAllCompleted().isEmpty())
    }

    @Test
    fun poiDao() {
        val pois = db.poiDao()
        // Depot's point and group 3 serve the location queries below.
        val depot = pois.insert(poi(10, "Depot", -34.60, -58.38, groupId = 3).toPoiEntity(SyncStatus.SYNCED, null))
        pois.insert(listOf(poi(11, "Harbour", -34.70, -58.30).toPoiEntity(SyncStatus.SYNCED, null)))
        // Harbour, 0.1 degree off in each axis, does not contain Depot's point.
        assertEquals(listOf("Depot"), pois.getPoisWhichBoundsContainLocation(-34.60, -58.38).map { it.name })
        // The hint is lower-case but matches Harbour, as SQLite LIKE ignores ASCII case.
        assertEquals(listOf("Harbour"), pois.getPoisByHint("%harb%").map { it.name })
        assertEquals(listOf(10L, 11L), pois.getPoisFromServerIds(listOf(10, 11)).map { it.serverId })
        assertEquals("Depot", pois.getPoiByLocalId(depot)!!.toLibPoi().name)
        // Group 3 alone selects Depot.
        assertEquals(listOf("Depot"), pois.getPoisContainingLocationByIdsOrGroupIds(-34.60, -58.38, emptyList(), listOf(3)).map { it.name })
        // Harbour is returned when named by its server id 11, even though its bounds did not hold
        // this point above.
        assertEquals(listOf("Depot", "Harbour"), pois.getPoisContainingLocationByIdsOrGroupIds(-34.60, -58.38, listOf(11), listOf(3)).map { it.name })
        // Both points lie in the box from -35 to -34 latitude and -59 to -58 longitude.
        assertEquals(2, pois.getPoisInsideBounds(-35.0, -59.0, -34.0, -58.0).size)
        pois.deleteByServerId(11)
        // Removing server id 11 leaves one POI.
        assertEquals(1, pois.count())
    }

    @Test
    fun poiImageDao() {
        val images = db.poiImageDao()
        // new images (local id 0) no longer replace each other
        images.insertAll(listOf(
            PoiImage(uri = "a.jpg", localPoiId = 1).toPoiImageEntity(SyncStatus.SYNCED),
            PoiImage(uri = "b.jpg", localPoiId = 1).toPoiImageEntity(SyncStatus.PENDING)
        ))
        // count takes the local POI id, and both images of POI 1 are there.
        assertEquals(2, images.count(1))
        val notSynced = images.getPoiImagesNotSynced()
        assertEquals(listOf("b.jpg"), notSynced.map { it.uri })
        // update writes the copy back by its key, so the image is no longer returned as not
        // synced.
        images.update(notSynced.single().copy(status = SyncStatus.SYNCED))
        assertTrue(images.getPoiImagesNotSynced().isEmpty())
        // Returned in insertion order.
        assertEquals(listOf("a.jpg", "b.jpg"), images.getPoiImagesByLocalPoiId(1).map { it.uri })
    }

    @Test
    fun poiGroupDao() {
        val groups = db.poiGroupDao()
        val north = groups.insert(PoiGroupEntity(serverId = 3, name = "North", color = "#ff0000", eventId = null))
        groups.insert(listOf(PoiGroupEntity(serverId = 4, name = "South", color = "#00ff00", eventId = null)))
        // Inserts East and deletes the groups passed as inactive, here South, looked up by server
        // id 4.
        groups.insertActiveAndDeleteInactive(
            listOf(PoiGroupEntity(serverId = 5, name = "East", color = "#0000ff", eventId = null)),
            groups.getPoiGroupsFromServerIds(listOf(4))
        )
        // North stays, South is gone and East is added, in insertion order.
        assertEquals(listOf("North", "East"), runBlocking { groups.getPoiGroupsAsFlow().first() }.map { it.name })
        assertEquals("North", groups.getPoiGroupByServerId(3)!!.toLibPoiGroup().name)
        assertEquals(listOf(north), groups.getPoiGroupsFromLocalIds(listOf(north)).map { it.localId })
        // North and East are left.
        assertEquals(2, groups.count())
    }

    @Test
    fun statesDao() {
        val states = db.statesDao()
        states.insertAll(listOf(State(1, "Free", "#00ff00", 3), State(2, "Busy", "#ff0000", 1)))
        // Free is not in the new list, so it is dropped, and Busy's vehicle count goes from 1 to
        // 4.
        states.deleteAllAndInsert(listOf(State(2, "Busy", "#ff0000", 4), State(3, "Off", "#999999", 0)))
        assertEquals(listOf("Busy", "Off"), states.all().now()!!.map { it.name })
        assertEquals(4, states.getById(2).vehicleCount)
        // clear is a suspending call and returns the rows removed, here 2.
        assertEquals(2, runBlocking { states.clear() })
        assertEquals(0, states.count())
    }

    @Test
    fun usersDao() {
        val users = db.usersDao()
        // Each call clears the stored users first, so user 1 is gone after the second one.
        users.deleteAndInsert(listOf(ApiUser(1, "Ana", "ana", null, null, null, null, listOf(3L, 4L)).toUserEntity()))
        users.deleteAndInsert(listOf(
            ApiUser(2, "Bo", "bo", "bo@example.com", null, null, "555", listOf(4L)).toUserEntity()
        ))
        assertNull(users.getById(1))
        // toUser maps the entity back, the id list included.
        assertEquals(User(2, "Bo", "bo", "bo@example.com", null, null, "555", listOf(4L)), users.getById(2)!!.toUser())
    }

    @Test
    fun jobTypeDao() {
        val types = db.jobTypeDao()
        types.removeAndInsertAll(listOf(ApiJobType(1, "Delivery").toJobTypeEntity(), ApiJobType(2, "Pickup").toJobTypeEntity()))
        // The second call replaces both types, so only type 2 remains, renamed.
        types.removeAndInsertAll(listOf(ApiJobType(2, "Pick-up").toJobTypeEntity()))
        assertEquals(listOf(JobType(2, "Pick-up")), types.all().map { it.toJobType() })
        assertEquals(listOf("Pick-up"), runBlocking { types.allAsFlow().first() }.map { it.name })
    }

    @Test
    fun jobStatusesDao() {
        val statuses = db.jobStatusesDao()
        val fromServer = listOf(ApiJobStatus(4, "Done", "#00ff00", JobStatus.COMPLETED_ROLE), ApiJobStatus(3, "Open", "#ffff00", JobStatus.PENDING_ROLE))
        // a second refresh replaces the statuses instead of failing on their ids
        statuses.updateJobStatuses(fromServer.toJobStatusEntities(listOf("3", "4")))
        statuses.updateJobStatuses(fromServer.toJobStatusEntities(listOf("3", "4")))
        // 3 comes before 4 though the server listed 4 first.
        assertEquals(listOf(3L, 4L), statuses.allAsList().map { it.id })
        // Only statuses with the completed role.
        assertEquals(listOf("Done"), statuses.filteredByWorkflow(JobStatus.COMPLETED_ROLE).map { it.name })
        assertEquals(JobStatus(4, "Done", "#00ff00", JobStatus.COMPLETED_ROLE, 1), statuses.getById(4))
        assertEquals(JobStatus(3, "Open", "#ffff00", JobStatus.PENDING_ROLE, 0), runBlocking { statuses.allAsFlow().first() }.first().toJobStatus())
    }

    @Test
    fun refuelsDao() {
        val refuels = db.refuelsDao()
        // eventId links the refuel to its history event, which getByEventId looks up.
        val id = refuels.insert(Refuel(vehicleId = 1, vehicleName = "Truck 1", licensePlate = "AB123CD", total = 50.0,
            liters = 30.0, poiId = 2, gasStationName = "North station", fuelType = "Diesel", receiptId = "R-1",
            odometer = "1000", notes = "", timestamp = 1000, app = "driver", eventId = 9))
        assertEquals("North station", refuels.getById(id)!!.gasStationName)
        assertEquals(id, refuels.getByEventId(9).id)
        // An id with no row gives null.
        assertNull(refuels.getById(id + 1))
    }

    @Test
    fun composedPictureResponseDao() {
        val pictures = db.composedPictureResponseDao()
        val ids = pictures.insert(listOf(
            ComposedPictureResponse(1, 10, "content://a", null, 0),
            ComposedPictureResponse(2, 10, "content://b", "/b.jpg", 1)
        ))
        // insert returns the new ids in list order.
        assertEquals("/b.jpg", pictures.getById(ids[1])!!.path)
        // ids[0] is picture 1's row, deleted by passing the entity read back.
        pictures.delete(pictures.getById(ids[0])!!)
        // Only picture 2 remains.
        assertEquals(listOf(2L), pictures.all().map { it.pictureId })
    }
}
