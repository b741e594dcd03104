/*
 * Holds a latitude and longitude fix with its timestamp and moves it through an Android Parcel as
 * two doubles, then a long.
 */
package info.obvobex.lib.jobs.models

import android.os.Parcel
import android.os.Parcelable

data class LatestLocation(
	val latitude: Double,
	val longitude: Double,
	val timestamp: Long
) : Parcelable {
	/**
	 * Reads latitude before longitude, matching writeToParcel; swapping either side would silently
	 * exchange the coordinates.
	 */
	constructor(parcel: Parcel) : this(
		parcel.readDouble(),
		parcel.readDouble(),
		parcel.readLong()
	) {
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeDouble(latitude)
		parcel.writeDouble(longitude)
		parcel.writeLong(timestamp)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<LatestLocation> {
		override fun createFromParcel(parcel: Parcel): LatestLocation {
			return LatestLocation(parcel)
		}

		override fun newArray(size: Int): Array<LatestLocation?> {
			return arrayOfNulls(size)
		}
	}

}
