/*
 * Bundles a POI with its distance and optional group so the three can be passed through a Parcel.
 * writeToParcel writes poi, distance and group in that order, and CREATOR reads them back in the
 * same order, so the two must always change together.
 */
package info.obvobex.driverapp.forms

import android.os.Parcel
import android.os.Parcelable

import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup

class PoiListItem(
    val poi: Poi,
    val distance: Int,
    val group: PoiGroup?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(poi, flags)
        parcel.writeInt(distance)
        parcel.writeParcelable(group, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PoiListItem> = object : Parcelable.Creator<PoiListItem> {
            // A null poi read from the parcel throws here, while a null group is allowed.
            override fun createFromParcel(parcel: Parcel) = PoiListItem(
                poi = parcel.readParcelable(PoiListItem::class.java.classLoader)!!,
                distance = parcel.readInt(),
                group = parcel.readParcelable(PoiListItem::class.java.classLoader)
            )

            override fun newArray(size: Int) = arrayOfNulls<PoiListItem>(size)
        }
    }
}
