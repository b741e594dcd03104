// Stand-in for the Google Maps SDK's LatLng (play-services-maps is not served): a real value class.
package com.google.android.gms.maps.model

import android.os.Parcel
import android.os.Parcelable

class LatLng(latitude: Double, longitude: Double) : Parcelable {
    @JvmField
    val latitude: Double = latitude.coerceIn(-90.0, 90.0)

    @JvmField
    val longitude: Double = if (longitude in -180.0..<180.0) longitude else ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0

    override fun equals(other: Any?) = other is LatLng && other.latitude == latitude && other.longitude == longitude

    override fun hashCode() = latitude.hashCode() * 31 + longitude.hashCode()

    override fun toString() = "lat/lng: ($latitude,$longitude)"

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LatLng> {
            override fun createFromParcel(source: Parcel) = LatLng(source.readDouble(), source.readDouble())
            override fun newArray(size: Int) = arrayOfNulls<LatLng>(size)
        }
    }
}
