// Stand-in for the Google Maps SDK's LatLngBounds (play-services-maps is not served): a real value class.
package com.google.android.gms.maps.model

import android.os.Parcel
import android.os.Parcelable

class LatLngBounds(@JvmField val southwest: LatLng, @JvmField val northeast: LatLng) : Parcelable {

    val center: LatLng
        get() {
            val lat = (southwest.latitude + northeast.latitude) / 2
            val west = southwest.longitude
            val east = northeast.longitude
            val lng = if (west <= east) (west + east) / 2 else (west + east + 360) / 2
            return LatLng(lat, lng)
        }

    fun contains(point: LatLng): Boolean =
        point.latitude in southwest.latitude..northeast.latitude && containsLongitude(point.longitude)

    private fun containsLongitude(lng: Double) =
        if (southwest.longitude <= northeast.longitude) lng in southwest.longitude..northeast.longitude
        else lng >= southwest.longitude || lng <= northeast.longitude

    fun including(point: LatLng): LatLngBounds = Builder().include(southwest).include(northeast).include(point).build()

    override fun equals(other: Any?) = other is LatLngBounds && other.southwest == southwest && other.northeast == northeast

    override fun hashCode() = southwest.hashCode() * 31 + northeast.hashCode()

    override fun toString() = "LatLngBounds{southwest=$southwest, northeast=$northeast}"

    override fun writeToParcel(dest: Parcel, flags: Int) {
        southwest.writeToParcel(dest, flags)
        northeast.writeToParcel(dest, flags)
    }

    override fun describeContents() = 0

    class Builder {
        private var south = Double.POSITIVE_INFINITY
        private var north = Double.NEGATIVE_INFINITY
        private var west = Double.NaN
        private var east = Double.NaN

        fun include(point: LatLng): Builder {
            south = minOf(south, point.latitude)
            north = maxOf(north, point.latitude)
            val lng = point.longitude
            if (west.isNaN()) {
                west = lng
                east = lng
            } else if (!contains(lng)) {
                // grow towards the side that adds the smaller span
                if ((west - lng + 360) % 360 < (lng - east + 360) % 360) west = lng else east = lng
            }
            return this
        }

        private fun contains(lng: Double) = if (west <= east) lng in west..east else lng >= west || lng <= east

        fun build(): LatLngBounds {
            check(!west.isNaN()) { "no included points" }
            return LatLngBounds(LatLng(south, west), LatLng(north, east))
        }
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()

        @JvmField
        val CREATOR = object : Parcelable.Creator<LatLngBounds> {
            override fun createFromParcel(source: Parcel) =
                LatLngBounds(LatLng.CREATOR.createFromParcel(source), LatLng.CREATOR.createFromParcel(source))
            override fun newArray(size: Int) = arrayOfNulls<LatLngBounds>(size)
        }
    }
}
