/*
 * Carries a vehicle between screens as a Parcelable; photoUrl is its only nullable field.
 */
package info.obvobex.lib.refuels.models

import android.os.Parcel
import android.os.Parcelable

/**
 * The vehicle a refuel is recorded for.
 */
data class Vehicle(
    val id: Long,
    val description: String,
    val licensePlate: String,
    val type: Int,
    val photoUrl: String?,
    val make: String,
    val model: String,
) : Parcelable {

    /**
     * The write order must match createFromParcel's read order, field for field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(description)
        parcel.writeString(licensePlate)
        parcel.writeInt(type)
        parcel.writeString(photoUrl)
        parcel.writeString(make)
        parcel.writeString(model)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Vehicle> {
        /**
         * photoUrl is read without an assertion because it may be null. Every other string is
         * asserted non-null, matching the non-null properties written above.
         */
        override fun createFromParcel(parcel: Parcel) = Vehicle(
            parcel.readLong(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readString(),
            parcel.readString()!!,
            parcel.readString()!!,
        )

        override fun newArray(size: Int) = arrayOfNulls<Vehicle>(size)
    }
}
