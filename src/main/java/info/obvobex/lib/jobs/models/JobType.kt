/*
 * Carries a job type's id and name across Android Parcels; writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package info.obvobex.lib.jobs.models

import android.os.Parcel
import android.os.Parcelable

data class JobType(val id: Long, val name: String) : Parcelable {
	/**
	 * Reads fields in writeToParcel's order; a null name string fails the !! assertion.
	 */
	constructor(parcel: Parcel) : this(
		parcel.readLong(),
		parcel.readString()!!
	) {
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeLong(id)
		parcel.writeString(name)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<JobType> {
		override fun createFromParcel(parcel: Parcel): JobType {
			return JobType(parcel)
		}

		override fun newArray(size: Int): Array<JobType?> {
			return arrayOfNulls(size)
		}
	}

}
