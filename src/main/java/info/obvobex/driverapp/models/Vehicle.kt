/*
 * Vehicle record that Android can pass between components as a Parcelable. writeToParcel writes
 * every field into the parcel in a fixed order. CREATOR.createFromParcel reads them back in that
 * same order to rebuild the object, so both lists must change together.
 */
package info.obvobex.driverapp.models

import android.os.Parcel
import android.os.Parcelable

data class Vehicle(
  val id: Long,
  val description: String,
  val licensePlate: String,
  val photoUrl: String?,
  val make: String?,
  val model: String?,
  val year: String?,
  val color: String?,
  val volumeCapacity: Double?,
  val weightCapacity: Double?,
  val volumeUnits: String?,
  var odometer: Double?,
  val odometerUnits: String?,
  var status: Long = 0,
  var statusAge: Long = 0,
  val type: Int = DEFAULT_VEHICLE_TYPE
) : Parcelable {
  /**
   * Fields are written strictly in constructor order; any reordering here must be mirrored in
   * createFromParcel, or every later value is read into the wrong field.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeLong(id)
    parcel.writeString(description)
    parcel.writeString(licensePlate)
    parcel.writeString(photoUrl)
    parcel.writeString(make)
    parcel.writeString(model)
    parcel.writeString(year)
    parcel.writeString(color)
    // Nullable doubles are preceded by a presence flag (0 = null, 1 = value follows)
    if (volumeCapacity == null) {
      parcel.writeInt(0)
    } else {
      parcel.writeInt(1)
      parcel.writeDouble(volumeCapacity)
    }
    if (weightCapacity == null) {
      parcel.writeInt(0)
    } else {
      parcel.writeInt(1)
      parcel.writeDouble(weightCapacity)
    }
    parcel.writeString(volumeUnits)
    if (odometer == null) {
      parcel.writeInt(0)
    } else {
      parcel.writeInt(1)
      // odometer is a var, so Kotlin cannot smart-cast it after the null check; the !! asserts the
      // value that was just tested.
      parcel.writeDouble(odometer!!)
    }
    parcel.writeString(odometerUnits)
    parcel.writeLong(status)
    parcel.writeLong(statusAge)
    parcel.writeInt(type)
  }

  /**
   * Zero means the parcel carries no file descriptors.
   */
  override fun describeContents(): Int {
    return 0
  }

  companion object {
    const val DEFAULT_VEHICLE_TYPE = 2

    @JvmField
    val CREATOR: Parcelable.Creator<Vehicle> = object : Parcelable.Creator<Vehicle> {
      override fun createFromParcel(parcel: Parcel): Vehicle {
        return Vehicle(
          parcel.readLong(),
          parcel.readString()!!,
          parcel.readString()!!,
          parcel.readString(),
          parcel.readString(),
          parcel.readString(),
          parcel.readString(),
          parcel.readString(),
          if (parcel.readInt() == 0) null else parcel.readDouble(),
          if (parcel.readInt() == 0) null else parcel.readDouble(),
          parcel.readString(),
          if (parcel.readInt() == 0) null else parcel.readDouble(),
          parcel.readString(),
          parcel.readLong(),
          parcel.readLong(),
          parcel.readInt()
        )
      }

      override fun newArray(size: Int): Array<Vehicle?> {
        return arrayOfNulls(size)
      }
    }
  }
}
