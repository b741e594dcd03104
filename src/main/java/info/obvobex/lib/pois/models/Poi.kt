/*
 * Holds a point of interest, either a circle given by a centre and radius or a polygon given by a
 * corner string, and passes it between Android components as a Parcelable. The Parcel constructor
 * and writeToParcel must read and write the same fields in the same order. CREATOR is how the
 * platform rebuilds instances from that stream. generateVertices parses the corner string into
 * LatLng points, but only for POIs that are not round.
 */
package info.obvobex.lib.pois.models

import android.os.Parcel
import android.os.Parcelable

import com.google.android.gms.maps.model.LatLng

import info.obvobex.lib.pois.interfaces.LibraryPoi

open class Poi(
        override val localId: Long,
        override val serverId: Long?,
        override val name: String,
        override val latitude: Double,
        override val longitude: Double,
        override val radius: Double,
        override val isRound: Boolean,
        override var localGroupId: Long?,
        override val serverGroupId: Long?,
        override val corners: String,
        override val area: Double,
        override val remoteId: String?,
        val contact: String?,
        val useAsAddress: Boolean
) : LibraryPoi, Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them. Each nullable Long is preceded
     * by an int flag: 0 means null, and any other value means the Long follows.
     */
    constructor(parcel: Parcel) : this(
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
            parcel.readString(),
            parcel.readInt() != 0
    ) {
    }

    fun isNewPoint(): Boolean {
        // A POI counts as new when it has no server id or its server id is -1.
        return serverId == null || serverId == -1L
    }

    fun generateVertices(): List<LatLng> {
        // Round POIs and POIs with blank corners both yield an empty list.
        return if (!isRound) {

            (if (corners.isNotBlank()) {
                var corners = this.corners

                // Keeps only the text between the first "((" and the last "))", so "X((1 2, 3 4))"
                // reduces to "1 2, 3 4".
                if (corners.contains("((")) {
                    corners = corners.substring(corners.indexOf("((") + 2, corners.lastIndexOf("))"))
                }

                // Each vertex is "x y" with longitude first, so "-58.4 -34.6" becomes
                // LatLng(-34.6, -58.4). Entries are trimmed, so "x y, x y" keeps every vertex; those
                // that do not split into exactly two parts on single spaces are skipped.
                val vertexList = corners.split(",")

                vertexList.mapNotNull {
                    val pointDataList = it.trim().split(" ")

                    if (pointDataList.size == 2)
                        LatLng(pointDataList[1].toDouble(), pointDataList[0].toDouble())
                    else
                        null
                }
            } else emptyList())
        } else emptyList()
    }

    override fun describeContents(): Int {
        // No file descriptors are written, so no content flags are reported.
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(localId)
        // Writes flag 1 followed by the value, or flag 0 alone, so the constructor can restore
        // null.
        if (serverId == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeLong(serverId!!)
        }
        parcel.writeString(name)
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        parcel.writeDouble(radius)
        parcel.writeInt(if (isRound) 1 else 0)
        if (localGroupId == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeLong(localGroupId!!)
        }

        if (serverGroupId == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeLong(serverGroupId!!)
        }
        parcel.writeString(corners)
        parcel.writeDouble(area)
        parcel.writeString(remoteId)
        parcel.writeString(contact)
        // Booleans travel as the ints 1 or 0 and are read back as != 0.
        parcel.writeInt(if (useAsAddress) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<Poi> {
        override fun createFromParcel(parcel: Parcel): Poi {
            return Poi(parcel)
        }

        override fun newArray(size: Int): Array<Poi?> {
            return arrayOfNulls(size)
        }
    }
}
