/*
 * Holds a route name with optional stops, an optional next sequence number and optional visited
 * ids, and parcels them. writeToParcel writes the name first. Each optional field then gets an Int
 * presence marker, and each list adds a count followed by its items, with RoutePoi entries
 * embedded through their own writeToParcel. createFromParcel mirrors that layout and rebuilds the
 * lists in write order.
 */
package info.obvobex.driverapp.models

import android.os.Parcel
import android.os.Parcelable

data class Route(
    val name: String,
    val pois: List<RoutePoi>? = null,
    val nextSeq: Int? = null,
    val visitedPoiIds: List<Long>? = null
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        if (pois == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // For example, two stops write marker 1, then count 2, then each RoutePoi's fields in
            // turn.
            parcel.writeInt(pois.size)
            for (poi in pois) {
                poi.writeToParcel(parcel, flags)
            }
        }
        if (nextSeq == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(nextSeq)
        }
        if (visitedPoiIds == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // Visited ids follow the same layout: marker, count, then one long per id.
            parcel.writeInt(visitedPoiIds.size)
            for (id in visitedPoiIds) {
                parcel.writeLong(id)
            }
        }
    }

    companion object CREATOR : Parcelable.Creator<Route> {
        override fun createFromParcel(parcel: Parcel): Route {
            val name = parcel.readString()
            val poisPresent = parcel.readInt()
            var pois: MutableList<RoutePoi>? = null
            if (poisPresent != 0) {
                val poisCount = parcel.readInt()
                pois = mutableListOf()
                for (i in 0..<poisCount) {
                    // RoutePoi's creator consumes exactly the fields RoutePoi.writeToParcel wrote,
                    // leaving the parcel positioned at the next Route field.
                    pois.add(RoutePoi.CREATOR.createFromParcel(parcel))
                }
            }
            // Reads the marker for nextSeq, then reads the value only when the marker is non-zero.
            val nextSeq = if (parcel.readInt() == 0) null else parcel.readInt()
            val visitedIdsPresent = parcel.readInt()
            var visitedIds: MutableList<Long>? = null
            if (visitedIdsPresent != 0) {
                val visitedIdsCount = parcel.readInt()
                visitedIds = mutableListOf()
                for (j in 0..<visitedIdsCount) {
                    visitedIds.add(parcel.readLong())
                }
            }
            // An empty list round-trips as an empty list (marker 1, count 0), which stays distinct
            // from null (marker 0).
            return Route(name!!, pois, nextSeq, visitedIds)
        }

        override fun newArray(size: Int): Array<Route?> {
            return arrayOfNulls(size)
        }
    }
}
