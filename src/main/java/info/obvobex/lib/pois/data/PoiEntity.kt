/*
 * Room row for the "pois" table that is also a Parcelable LibraryPoi. calculateBounds derives a
 * bounding box and stores it in the four swLat/swLng/neLat/neLng columns. The box comes from the
 * polygon in corners when the POI is not round and at least one vertex parses, and from a circle
 * around the centre otherwise. The box columns change only through calculateBounds. writeToParcel
 * and createFromParcel must read and write fields in the same order.
 */
package info.obvobex.lib.pois.data

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.SphericalUtil
import info.obvobex.lib.pois.interfaces.LibraryPoi
import kotlin.math.sqrt

@Entity(
    tableName = "pois"
)
open class PoiEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "localId")
    override val localId: Long,
    @ColumnInfo(name = "id")
    override val serverId: Long?,
    @ColumnInfo(name = "name")
    override val name: String,
    @ColumnInfo(name = "latitude")
    override val latitude: Double,
    @ColumnInfo(name = "longitude")
    override val longitude: Double,
    @ColumnInfo(name = "radius")
    override val radius: Double = 10.0,
    @ColumnInfo(name = "isRound")
    override val isRound: Boolean = true,
    @ColumnInfo(name = "local_group_id")
    override var localGroupId: Long?,
    @ColumnInfo(name = "groupId")
    override val serverGroupId: Long?,
    @ColumnInfo(name = "corners")
    override val corners: String,
    @ColumnInfo(name = "area")
    override val area: Double,
    @ColumnInfo(name = "remote_id")
    override val remoteId: String?,
    @ColumnInfo(name = "contact", defaultValue = "")
    val contact: String,
    @ColumnInfo(name = "use_as_address", defaultValue = "0")
    val useAsAddress: Boolean,
    @ColumnInfo(name = "status")
    var status: SyncStatus = SyncStatus.SYNCED,
    @ColumnInfo(name = "swLat")
    var southWestLatitude: Double,
    @ColumnInfo(name = "swLng")
    var southWestLongitude: Double,
    @ColumnInfo(name = "neLat")
    var northEastLatitude: Double,
    @ColumnInfo(name = "neLng")
    var northEastLongitude: Double,
    @ColumnInfo(name = "event_id")
    val eventId: Long?,
) : Parcelable, LibraryPoi {

    // Columns the POI queries sort and search by. Nothing here holds their values (group order
    // and name, own order, attraction flag, nearby text), so they keep these defaults.
    var groupOrder: Int? = null
    var groupName: String? = null
    var order: Int? = null
    var isAttraction: Boolean = false
    var nearby: String? = null

    /**
     * Overwrites the stored box fields in place, so the entity must be saved again for the change
     * to reach the database.
     */
    fun calculateBounds() {
        with(bounds()) {
            southWestLatitude = southwest.latitude
            southWestLongitude = southwest.longitude
            northEastLatitude = northeast.latitude
            northEastLongitude = northeast.longitude
        }
    }

    private fun bounds(): LatLngBounds {
        val pointOfInterestLatLng = LatLng(latitude, longitude)
        // A round POI, or a polygon whose corners text yields no valid vertex, falls back to a
        // circle of radius metres.
        if (!isRound) {
            val pointsOfCorner = parseVertices()
            if (pointsOfCorner.isNotEmpty()) {
                return polygonBounds(pointOfInterestLatLng, pointsOfCorner)
            }
        }
        return circleBounds(pointOfInterestLatLng, radius)
    }

    private fun circleBounds(center: LatLng, radius: Double): LatLngBounds {

        return with(LatLngBounds.Builder()) {
            // The box extends the radius by 100 m. Offsetting by r·√2 along 45° and 225° moves
            // each corner about r north/south and east/west. For example, radius 10 gives
            // 110·1.414 ≈ 155.6 m per diagonal, so the box reaches about 110 m past the centre on
            // each axis.
            val EXTRA_AREA = 100
            val multiplierToCoverTheCircleFromDiagonalAngle = sqrt(2.0)
            val northeast: LatLng = SphericalUtil.computeOffset(
                center,
                (radius + EXTRA_AREA) * multiplierToCoverTheCircleFromDiagonalAngle,
                45.0
            )
            val southwest: LatLng = SphericalUtil.computeOffset(
                center,
                (radius + EXTRA_AREA) * multiplierToCoverTheCircleFromDiagonalAngle,
                225.0
            )
            include(northeast)
            include(southwest)
            build()
        }
    }

    private fun polygonBounds(
        center: LatLng,
        vertices: ArrayList<LatLng>?
    ): LatLngBounds {

        val mainBoundaryBuilder = LatLngBounds.Builder()

        val polygonBoundaryBuilder = LatLngBounds.Builder()
        // With null vertices the polygon box collapses onto the centre point before the margin is
        // added.
        if (vertices == null) {
            polygonBoundaryBuilder.include(center)
        }
        vertices?.forEach {
            polygonBoundaryBuilder.include(it)
        }
        val polygonBoundary = polygonBoundaryBuilder.build()
        // A 142 m diagonal offset moves each corner about 100 m on each axis (142/√2 ≈ 100.4),
        // matching the circle margin.
        val EXTRA_AREA = 142

        val northEast: LatLng = SphericalUtil.computeOffset(
            polygonBoundary.northeast,
            EXTRA_AREA.toDouble(),
            45.0
        )
        val southWest: LatLng = SphericalUtil.computeOffset(
            polygonBoundary.southwest,
            EXTRA_AREA.toDouble(),
            225.0
        )
        mainBoundaryBuilder.include(northEast)
        mainBoundaryBuilder.include(southWest)
        return mainBoundaryBuilder.build()
    }

    /**
     * Reads the text between the first "((" and the last "))", or the whole string if there is no
     * "((". The text is a comma-separated list of "x y" pairs with longitude first. For example,
     * "((13.4 52.5, 13.5 52.6))" gives LatLng(52.5, 13.4) and LatLng(52.6, 13.5).
     */
    private fun parseVertices(): ArrayList<LatLng> {
        val pointArrayList = ArrayList<LatLng>()
        if (!TextUtils.isEmpty(corners)) {
            val cornersPoint: String
            // strip the surrounding "((" and "))" before splitting the corner points
            if (corners.contains("((")) {
                cornersPoint = corners.substring(corners.indexOf("((") + 2, corners.lastIndexOf("))"))
            } else {
                cornersPoint = corners
            }
            val coordinates: Array<String> =
                cornersPoint.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()

            for (coordinate in coordinates) {
                // Splits on runs of spaces. Pieces with fewer than two parts are skipped, and
                // parts after the second are ignored.
                val split =
                    coordinate.trim().split(" +".toRegex())

                try {
                    if (split.size >= 2) {
                        pointArrayList.add(
                            LatLng(
                                split[1].toDouble(),
                                split[0].toDouble()
                            )
                        )
                    }
                } catch (e: NumberFormatException) {
                    // A pair that does not parse is only logged and skipped, and the other
                    // vertices are still used.
                    e.printStackTrace()
                }

            }
        }
        return pointArrayList
    }

    override fun toString(): String {
        return "POI[localId=$localId, serverId=$serverId, name=$name]"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Each nullable Long is written as an int flag (0 for null, 1 for present), followed by the
     * value when present. The sort and search fields (groupOrder, groupName, order, isAttraction,
     * nearby) are not written, so a copy read from a parcel has their defaults.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(localId)
        if (serverId == null)
            out.writeInt(0)
        else {
            out.writeInt(1)
            out.writeLong(serverId!!)
        }
        out.writeString(name)
        out.writeDouble(latitude)
        out.writeDouble(longitude)
        out.writeDouble(radius)
        out.writeInt(if (isRound) 1 else 0)
        if (localGroupId == null)
            out.writeInt(0)
        else {
            out.writeInt(1)
            out.writeLong(localGroupId!!)
        }
        if (serverGroupId == null)
            out.writeInt(0)
        else {
            out.writeInt(1)
            out.writeLong(serverGroupId!!)
        }
        out.writeString(corners)
        out.writeDouble(area)
        out.writeString(remoteId)
        out.writeString(contact)
        out.writeInt(if (useAsAddress) 1 else 0)
        // The status is stored by enum name, and the reader restores it with SyncStatus.valueOf.
        out.writeString(status.name)
        out.writeDouble(southWestLatitude)
        out.writeDouble(southWestLongitude)
        out.writeDouble(northEastLatitude)
        out.writeDouble(northEastLongitude)
        if (eventId == null)
            out.writeInt(0)
        else {
            out.writeInt(1)
            out.writeLong(eventId)
        }
    }

    companion object CREATOR : Parcelable.Creator<PoiEntity> {
        override fun createFromParcel(parcel: Parcel): PoiEntity {
            // Arguments are positional in constructor order, and every read must match the write
            // order above, or later fields are read from the wrong bytes. name, corners and
            // contact use !! because they are non-null. remoteId stays nullable.
            return PoiEntity(
                parcel.readLong(),
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readString()!!,
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcel.readLong(),
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readString()!!,
                parcel.readDouble(),
                parcel.readString(),
                parcel.readString()!!,
                parcel.readInt() != 0,
                SyncStatus.valueOf(parcel.readString()!!),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readDouble(),
                if (parcel.readInt() == 0) null else parcel.readLong()
            )
        }

        /**
         * Returns an array of the requested size with every slot null.
         */
        override fun newArray(size: Int): Array<PoiEntity?> {
            return arrayOfNulls(size)
        }
    }
}
