/*
 * Tests SelectPoiViewModel and CreateOrEditPoiViewModel over in-memory repositories, under
 * Robolectric with a plain Application. JUnit makes a new instance per test, so every test starts
 * with empty repositories. Tests fill repository.pois, build a view model and read its results
 * through callbacks or Deferreds. Every wait goes through waitFor, with a five-second limit. The
 * place repository returns every place as nearby and treats any same-named place as too close, so
 * the distance, range and duplicate results seen here come from the view models.
 */
package info.obvobex.lib.pois.ui

import android.app.Application
import android.os.Looper

import com.google.android.gms.maps.model.LatLng

import info.obvobex.lib.pois.api.ApiPoiRepository
import info.obvobex.lib.pois.data.PoiGroupRepository
import info.obvobex.lib.pois.data.PoiRepository
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup
import info.obvobex.lib.pois.models.PoiImage
import info.obvobex.locationrepository.PlainLocation

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The rules of the place picker's and the place editor's view models. The app's repositories are
 * not in the build yet, so the repositories are small in-memory ones written below.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PoiViewModelsTest {

    /**
     * The API repository reads its images from this one, so an image stored through the place
     * repository can be loaded back.
     */
    private val repository = InMemoryPoiRepository()
    private val apiRepository = InMemoryApiPoiRepository(repository)

    /**
     * The location sits at latitude and longitude 0, the origin of every distance checked below.
     */
    private val here = PlainLocation(0.0, 0.0, 10f, 0L, "gps")

    @Test
    fun suggestionsAreThePlacesTheLocationIsInsideOrNearWithTheirDistance() {
        repository.pois += circle(1, "Depot", 0.0, 50.0)
        repository.pois += circle(2, "Yard", 0.0011, 30.0) // its edge is about 92 m away
        repository.pois += circle(3, "Port", 0.01, 30.0) // about 1 km away
        val viewModel = SelectPoiViewModel(repository, InMemoryPoiGroupRepository(), apiRepository)

        // Distance is measured to a place's edge. Yard's centre is 0.0011° of latitude away, about
        // 122 m at the equator, and less its 30 m radius gives about 92. Depot contains the
        // location and gets 0. Port, about 1076 m from its edge, is dropped although the
        // repository returned it.
        val items = awaitCallback<List<Item>> { viewModel.updatePois(here, false, it) }.map { it as Item.PoiItem }

        assertEquals(listOf("Depot", "Yard"), items.map { it.poi.name })
        assertEquals(0, items[0].distance)
        assertEquals(92.0, items[1].distance!!.toDouble(), 2.0)
    }

    @Test
    fun anyPlaceComesFirstWithTheAddressOfTheLocation() {
        repository.pois += circle(1, "Depot", 0.0, 50.0)
        val viewModel = SelectPoiViewModel(repository, InMemoryPoiGroupRepository(), apiRepository)

        // With true as second argument, an AnyPlaceItem leads the list with the location and the
        // address fetched for it. Here that address is the API repository's fixed text.
        val items = awaitCallback<List<Item>> { viewModel.updatePois(here, true, it) }

        val anyPlace = items[0] as Item.AnyPlaceItem
        assertEquals(here, anyPlace.location)
        assertEquals("1 Main St", anyPlace.address)
        assertEquals("Depot", (items[1] as Item.PoiItem).poi.name)
    }

    @Test
    fun searchFindsPlacesByNameWithTheirDistanceFromTheLastLocation() {
        repository.pois += circle(1, "North depot", 0.01, 30.0)
        repository.pois += circle(2, "Yard", 0.0, 30.0)
        val viewModel = SelectPoiViewModel(repository, InMemoryPoiGroupRepository(), apiRepository)

        // Before any updatePois the view model has no last location, so the result's distance is
        // null. After one, the same search gives North depot's distance: 0.01° is about 1106 m,
        // less 30 m gives about 1076. Yard lacks "depot" in its name and is never returned.
        val before = awaitCallback<List<Item>> { viewModel.searchPoi("depot", it) }.map { it as Item.PoiItem }
        awaitCallback<List<Item>> { viewModel.updatePois(here, false, it) }
        val after = awaitCallback<List<Item>> { viewModel.searchPoi("depot", it) }.map { it as Item.PoiItem }

        assertEquals(listOf("North depot"), before.map { it.poi.name })
        assertEquals(null, before[0].distance)
        assertEquals(1076.0, after[0].distance!!.toDouble(), 5.0)
    }

    @Test
    fun aCircleIsItsCentreAndRadiusAndCoversPiRSquared() {
        val viewModel = CreateOrEditPoiViewModel(apiRepository, repository)
        viewModel.circularPoint = LatLng(1.0, 2.0)
        viewModel.circularRadius = 50

        // A radius of 50 gives an area of π·2500, about 7853.98 m², and the corner text stays
        // empty.
        val poi = viewModel.generatePoi()

        assertTrue(poi.isRound)
        assertEquals(LatLng(1.0, 2.0), LatLng(poi.latitude, poi.longitude))
        assertEquals(50.0, poi.radius, 0.0)
        assertEquals(Math.PI * 2500, poi.area, 0.001)
        assertEquals("", poi.corners)
    }

    @Test
    fun aPolygonKeepsEveryCornerIsCentredOnThemAndCoversTheirArea() {
        val viewModel = CreateOrEditPoiViewModel(apiRepository, repository)
        // about 222 m square around (0, 0), corners written "x y, x y"
        viewModel.setStateFromPoi(polygon("-0.001 -0.001, 0.001 -0.001, 0.001 0.001, -0.001 0.001"))

        val poi = viewModel.generatePoi()

        assertEquals(4, viewModel.points.size)
        assertFalse(poi.isRound)
        assertEquals("-0.001 -0.001,0.001 -0.001,0.001 0.001,-0.001 0.001", poi.corners)
        // The square is symmetric about (0, 0), so its centre is 0 whether it is taken as the mean
        // of the corners or the middle of their bounds.
        assertEquals(0.0, poi.latitude, 1e-9)
        assertEquals(0.0, poi.longitude, 1e-9)
        // Each side is 0.002°, about 222.39 m, so the area is about 49,457 m², accepted within 50.
        assertEquals(222.39 * 222.39, poi.area, 50.0)
    }

    @Test
    fun aPolygonNeedsThreeCornersToGoOn() {
        val viewModel = CreateOrEditPoiViewModel(apiRepository, repository)
        viewModel.poiType = GeofenceType.POLYGONAL
        // A two-corner polygon cannot go on, and adding a third corner to the same mutable list
        // makes it valid.
        viewModel.points = mutableListOf(LatLng(0.0, 0.0), LatLng(0.0, 0.001))

        assertFalse(viewModel.isValidToGoNext())
        viewModel.points.add(LatLng(0.001, 0.0))
        assertTrue(viewModel.isValidToGoNext())
    }

    @Test
    fun aNewPlaceNamedLikeANearbyOneIsADuplicateButAnUnchangedEditIsStored() {
        val stored = circle(42, "Depot", 0.0, 50.0)
        repository.pois += stored

        val create = CreateOrEditPoiViewModel(apiRepository, repository)
        // The new place is 0.0001° (about 11 m) from Depot, and its name differs only in case.
        create.circularPoint = LatLng(0.0001, 0.0)
        create.name = "depot"
        val created = await(create.storePoiAsync())

        val edit = CreateOrEditPoiViewModel(apiRepository, repository)
        edit.isEditMode = true
        edit.setStateFromPoi(stored)
        // The unchanged edit of the stored place returns Success, though its name matches a stored
        // place.
        val edited = await(edit.storePoiAsync())

        assertTrue(created is StorePoiResult.Duplicate)
        assertTrue(edited is StorePoiResult.Success)
        // Only the edit was inserted; the duplicate left no row.
        assertEquals(listOf(42L), repository.inserted.map { it.serverId })
    }

    @Test
    fun imagesAreStoredUnderThePlacesRowAndReloadFromIt() {
        val viewModel = CreateOrEditPoiViewModel(apiRepository, repository)
        viewModel.circularPoint = LatLng(0.0, 0.0)
        viewModel.name = "Yard"
        viewModel.images.add(PoiImage(uri = "file:///yard.jpg"))
        await(viewModel.storePoiAsync())
        // The first insert gets row id 101, so the image must have been stored under localPoiId
        // 101 for the reopened view model to find it.
        val localId = repository.inserted.single().let { repository.rowIds.getValue(it) }

        val reopened = CreateOrEditPoiViewModel(apiRepository, repository)
        reopened.loadImagesForPoi(localId)
        waitFor { reopened.images.isNotEmpty() }

        assertEquals(listOf("file:///yard.jpg"), reopened.images.map { it.uri })
    }

    private fun circle(serverId: Long, name: String, latitude: Double, radius: Double) =
        Poi(serverId, serverId, name, latitude, 0.0, radius, true, null, null, "", 0.0, null, null, true)

    private fun polygon(corners: String) =
        Poi(5, 5, "Field", 0.0, 0.0, 0.0, false, null, null, corners, 0.0, null, null, true)

    /** Runs the main looper until [done]; the view models work on it and on the IO threads. */
    private fun waitFor(done: () -> Boolean) {
        // The deadline makes a condition that never holds fail with "timed out" instead of
        // hanging. The 2 ms sleep gives IO-thread work time to post back between looper passes.
        val until = System.currentTimeMillis() + 5000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
    }

    private fun <T> await(deferred: Deferred<T>): T {
        waitFor { deferred.isCompleted }
        // By now the Deferred has completed, so runBlocking only reads the value and never blocks
        // the main looper while waiting.
        return runBlocking { deferred.await() }
    }

    private fun <T : Any> awaitCallback(start: ((T) -> Unit) -> Unit): T {
        // null means the callback has not run yet, which is why T must be a non-null type.
        var result: T? = null
        start { result = it }
        waitFor { result != null }
        return result!!
    }
}

/** Places in a list. "Nearby" is every place, so the view model's own range rule decides. */
private class InMemoryPoiRepository : PoiRepository {
    val pois = mutableListOf<Poi>()
    /**
     * Every Poi passed to insertPoi, in order. Tests read it to see what was stored.
     */
    val inserted = mutableListOf<Poi>()
    /**
     * The row id handed out for each inserted Poi, keyed by the Poi itself.
     */
    val rowIds = mutableMapOf<Poi, Long>()
    val images = mutableListOf<PoiImage>()

    /**
     * Matches on serverId only, and localId is ignored.
     */
    override suspend fun getPoiByIds(localId: Long?, serverId: Long?): Poi? = pois.firstOrNull { it.serverId == serverId }

    override suspend fun getPoiGroupLocalId(serverGroupId: Long?): Long? = null

    override suspend fun insertPoi(poi: Poi): Long {
        inserted += poi
        // Row ids count up from 101: the first insert gets 101, the second 102.
        return (100L + inserted.size).also { rowIds[poi] = it }
    }

    override suspend fun insertPoiImageIfNotExist(images: List<PoiImage>) {
        this.images += images
    }

    /**
     * Case-insensitive substring match that takes the hint as plain text, so a SQL pattern like
     * "%x%" finds nothing here.
     */
    override suspend fun getPoisByHint(hint: String): List<Poi> = pois.filter { it.name.contains(hint, ignoreCase = true) }

    override suspend fun getPoisWhichBoundsContainLocation(latitude: Double, longitude: Double): List<Poi> = pois

    /**
     * The location and group ids are ignored, and any place whose serverId is listed is returned.
     */
    override suspend fun getPoisContainingLocationByIdsOrGroupIds(
        latitude: Double, longitude: Double, poiIds: ArrayList<Long>, poiGroupIds: ArrayList<Long>
    ): List<Poi> = pois.filter { it.serverId in poiIds }

    /** Any stored place of the same name counts as near. */
    override suspend fun areParamsValidForNewPoi(latLng: LatLng?, name: String): Boolean =
        pois.none { it.name.equals(name, ignoreCase = true) }

    override suspend fun getPoisFromServerIds(poiIds: ArrayList<Long>): List<Poi> = pois.filter { it.serverId in poiIds }
}

/** The images come from the place repository above, looked up as the app does: by localPoiId. */
private class InMemoryApiPoiRepository(private val repository: InMemoryPoiRepository) : ApiPoiRepository {
    /**
     * The same address for any coordinates, the one anyPlaceComesFirst expects.
     */
    override suspend fun fetchAddress(latitude: Double, longitude: Double): String? = "1 Main St"

    /**
     * Returns only the images whose localPoiId equals the given id.
     */
    override suspend fun getImagesForPoi(localPoiId: Long): List<PoiImage> = repository.images.filter { it.localPoiId == localPoiId }

    override fun getSinglePoi(serverId: Long): Poi? = null
}

/**
 * Groups are always empty here, and inserting a group always reports id 1.
 */
private class InMemoryPoiGroupRepository : PoiGroupRepository {
    override suspend fun getPoiGroup(localId: Long?, serverId: Long?): PoiGroup? = null

    override suspend fun getPoiGroups(): List<PoiGroup> = emptyList()

    override suspend fun getPoiGroupsFromServerIds(serverIds: List<Long>): List<PoiGroup> = emptyList()

    override suspend fun insertOrUpdatePoiGroup(poiGroup: PoiGroup): Long = 1L

    override fun poiGroupsFlow(): Flow<List<PoiGroup>> = flowOf(emptyList())
}
