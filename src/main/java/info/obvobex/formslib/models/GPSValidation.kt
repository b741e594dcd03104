/*
 * Holds GPS validation settings: an error limit, areas given as "lat,lng" corner strings, and
 * point-of-interest and group ids kept as strings. The object travels between Android components
 * as a Parcelable. The parcel constructor must read fields in the order writeToParcel writes them:
 * the error int, the area count and then each area, then the two string lists. getPoiIds and
 * getPoiGroupIds turn the string ids into longs, and getLatLngBounds turns each area into a map
 * bounds box.
 */
package info.obvobex.formslib.models

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.gson.annotations.SerializedName

class GPSValidation(@SerializedName("max_error") var maxError: Int = 0,
                    var areas: ArrayList<Area> = arrayListOf(),
                    var pois: ArrayList<String> = arrayListOf(),
                    var poiGroups: ArrayList<String> = arrayListOf()) : Parcelable {
    constructor(source: Parcel) : this(
            source.readInt(),
            ArrayList(MutableList(source.readInt()) {
                Area.CREATOR.createFromParcel(source)
            }),
            source.createStringArrayList(),
            source.createStringArrayList()
    )

    /**
     * Ids that don't parse as a long are logged and skipped, so the result can be shorter than
     * pois; for example, ["12","x"] gives [12].
     */
    fun getPoiIds(): ArrayList<Long> {
        val res = arrayListOf<Long>()
        for (id in pois) {
            try {
                res.add(id.toLong())
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        }
        return res
    }

    fun getPoiGroupIds(): ArrayList<Long> {
        val res = arrayListOf<Long>()
        for (id in poiGroups) {
            try {
                res.add(id.toLong())
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        }
        return res
    }

    /**
     * Returns null rather than an empty list when there are no areas, so callers must handle both
     * null and a list.
     */
    fun getLatLngBounds(): ArrayList<LatLngBounds>? {
        if (areas.isEmpty()) {
            return null
        }

        val res = arrayListOf<LatLngBounds>()
        areas.forEach { area ->
            val northeast = area.northeast.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val southwest = area.southwest.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // The builder grows to cover both included points, so the box is the smallest one
            // holding both corners.
            val bounds = LatLngBounds.builder()
                    .include(LatLng(northeast[0].toDouble(), northeast[1].toDouble()))
                    .include(LatLng(southwest[0].toDouble(), southwest[1].toDouble())).build()
            res.add(bounds)
        }
        return res
    }

    override fun toString(): String {
        var coords = "areas=["
        for (area in areas) {
            coords += "(" + area.northeast + "," + area.southwest + "),"
        }
        // Cuts off the last character, which is the trailing comma after the final area; with no
        // areas it cuts the opening bracket, giving "areas=]".
        coords = coords.substring(0, coords.length - 1) + "]"
        return "validation=[" + maxError + "," + coords + "]"
    }

    /**
     * The field order here is the contract the parcel constructor reads back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(maxError)
        dest.writeInt(areas.size)
        areas.forEach { it.writeToParcel(dest, flags) }
        dest.writeStringList(pois)
        dest.writeStringList(poiGroups)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GPSValidation> = object : Parcelable.Creator<GPSValidation> {
            override fun createFromParcel(source: Parcel): GPSValidation = GPSValidation(source)

            override fun newArray(size: Int): Array<GPSValidation?> = arrayOfNulls(size)
        }
    }
}
