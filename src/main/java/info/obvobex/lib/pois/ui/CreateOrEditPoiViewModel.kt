/*
 * Holds the form state for creating or editing a place, shaped either as a circle (centre and
 * radius) or as a polygon (vertex list). setStateFromPoi fills the fields from an existing Poi,
 * the screen then changes them, and generatePoi turns them back into a Poi. storePoiAsync builds
 * that Poi, checks a new one against existing places, and inserts it and the shared images set on
 * the IO dispatcher. loadImagesForPoi merges stored images into that same set.
 */
package info.obvobex.lib.pois.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil

import info.obvobex.lib.pois.api.ApiPoiRepository
import info.obvobex.lib.pois.data.PoiRepository
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup
import info.obvobex.lib.pois.models.PoiImage

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CreateOrEditPoiViewModel(
    private val apiPoiRepository: ApiPoiRepository,
    private val poiRepository: PoiRepository
) : ViewModel() {

    var poiType = GeofenceType.CIRCULAR
    /**
     * Must be set, for example by setStateFromPoi, before generatePoi falls back to it, or reading
     * it throws.
     */
    lateinit var circularPoint: LatLng
    var circularRadius = 30
    var points: MutableList<LatLng> = mutableListOf()
    var name: String = ""
    var contact: String = ""
    /**
     * Passed unchanged as serverId by generatePoi; setStateFromPoi writes -1 when the Poi has no
     * server id.
     */
    var id: Long = -1
    var remoteId: String = ""
    var localId: Long = 0L
    var poiGroup: PoiGroup? = null
    var groupId: Long = -1L
    var localGroupId: Long = -1
    var needsGroup: Boolean = true
    var isEditMode: Boolean = false
    var hasGroup: Boolean = false
    var images: MutableSet<PoiImage> = mutableSetOf()
    var useAsAddress: Boolean = true

    fun loadImagesForPoi(localPoiId: Long) {
        viewModelScope.launch {
            val imagesFromDb = withContext(Dispatchers.IO) {
                apiPoiRepository.getImagesForPoi(localPoiId)
            }
            // Merges into the existing set rather than replacing it, so images already chosen are
            // kept.
            images.addAll(imagesFromDb)
        }
    }


    /**
     * Stores the POI built from the current state together with its images.
     * A new POI that clashes with an existing one is reported as a duplicate.
     */
    fun storePoiAsync(): Deferred<StorePoiResult> = viewModelScope.async {
        val referencePoint = generatePoi()
        withContext(Dispatchers.IO) {
            // Only a place without a server id runs this name-and-location check, so an edit
            // doesn't clash with itself.
            if (referencePoint.isNewPoint() && !isNewPoiAllowed(referencePoint)) {
                return@withContext StorePoiResult.Duplicate
            }
            val poiId = poiRepository.insertPoi(referencePoint)
            // The repository's -1 row id is read as a failed insert, and no images are written.
            if (poiId == -1L) {
                StorePoiResult.Error
            } else {
                // Every image is re-pointed at the row id just returned, the id the images are
                // looked up by. A POI without a server id gives its images a poiServerId of -1.
                poiRepository.insertPoiImageIfNotExist(images.map {
                    it.copy(localPoiId = poiId, poiServerId = referencePoint.serverId ?: -1L)
                })
                StorePoiResult.Success(referencePoint)
            }
        }
    }

    private suspend fun isNewPoiAllowed(
        referencePoint: Poi
    ): Boolean = withContext(Dispatchers.IO) {
        // Whether a new place may be stored is left wholly to the repository, given the centre
        // point and name.
        poiRepository.areParamsValidForNewPoi(
            LatLng(referencePoint.latitude, referencePoint.longitude),
            referencePoint.name
        )
    }

    /**
     * Only a polygon is gated: it needs at least three vertices, so two points give false and a
     * circle always passes.
     */
    fun isValidToGoNext(): Boolean = this.poiType != GeofenceType.POLYGONAL ||
            this.points.size >= 3

    fun setStateFromPoi(poi: Poi) {
        poiType = if (poi.isRound) {
            GeofenceType.CIRCULAR
        } else {
            GeofenceType.POLYGONAL
        }
        val coords = poi.generateVertices()

        when (poiType) {
            GeofenceType.CIRCULAR -> {
                this.circularPoint = LatLng(poi.latitude, poi.longitude)
                // The radius is truncated to an Int, and anything under 10 falls back to 30; for
                // example, 25.6 gives 25 and 9.7 gives 30.
                this.circularRadius = poi.radius.toInt().takeIf { it >= 10 } ?: 30
                // Clears old vertices, so generatePoi's centre comes from circularPoint for a
                // circle.
                this.points = mutableListOf()
            }
            GeofenceType.POLYGONAL -> {
                // The centre comes from the vertices' bounds, or from the Poi's own coordinates
                // when no bounds are returned.
                this.circularPoint = coords.bounds()?.center ?: LatLng(
                    poi.latitude,
                    poi.longitude
                )
                this.circularRadius = 30
                this.points = coords.toMutableList()
            }
        }
        contact = poi.contact.orEmpty()
        // A missing server group becomes -1, while a missing local group becomes 0 below.
        groupId = poi.serverGroupId ?: -1
        localGroupId = poi.localGroupId ?: 0L
        name = poi.name
        id = poi.serverId ?: -1
        localId = poi.localId
        remoteId = poi.remoteId.orEmpty()
        useAsAddress = poi.useAsAddress
    }

    /**
     * Both shapes take their centre from the vertex bounds when present, else from circularPoint.
     * A circle stores an empty corners string and pi times r squared; a polygon stores radius 0
     * and SphericalUtil's spherical area. An empty remoteId becomes null.
     */
    fun generatePoi(): Poi = when (poiType) {
        GeofenceType.CIRCULAR -> Poi(
            localId = localId,
            serverId = id,
            name = name,
            latitude = (points.bounds()?.center ?: circularPoint).latitude,
            longitude = (points.bounds()?.center ?: circularPoint).longitude,
            radius = circularRadius.toDouble(),
            isRound = true,
            localGroupId = poiGroup?.localId,
            serverGroupId = poiGroup?.serverId,
            corners = "",
            area = calculateCircleArea(circularRadius),
            remoteId = remoteId.takeIf { it.isNotEmpty() },
            contact = contact.trim(),
            useAsAddress = useAsAddress
        )
        GeofenceType.POLYGONAL -> Poi(
            localId = localId,
            serverId = id,
            name = name,
            latitude = (points.bounds()?.center ?: circularPoint).latitude,
            longitude = (points.bounds()?.center ?: circularPoint).longitude,
            radius = 0.0,
            isRound = false,
            localGroupId = poiGroup?.localId,
            serverGroupId = poiGroup?.serverId,
            corners = points.generateCornersString(),
            area = SphericalUtil.computeArea(points),
            remoteId = remoteId.takeIf { it.isNotEmpty() },
            contact = contact.trim(),
            useAsAddress = useAsAddress
        )
    }
}
