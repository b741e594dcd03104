/*
 * Holds one refuel in three forms: a Room row, a Parcelable passed between screens, and a JSON
 * body for the server. The JSON leaves out id and eventId, while the parcel carries every field.
 */
package info.obvobex.lib.refuels.models

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import org.json.JSONObject

/**
 * A refuel of a vehicle: [total] paid for [liters] of [fuelType] at the gas station [poiId]
 * ([gasStationName]); [eventId] is its history event.
 */
@Entity(tableName = "Refuel")
data class Refuel(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    @ColumnInfo(name = "vehicle_id")
    val vehicleId: Long,
    @ColumnInfo(name = "vehicle_name")
    val vehicleName: String,
    val licensePlate: String,
    val total: Double,
    val liters: Double,
    @ColumnInfo(name = "poi_id")
    val poiId: Long,
    val gasStationName: String,
    val fuelType: String,
    val receiptId: String,
    val odometer: String,
    val notes: String,
    val timestamp: Long,
    val app: String,
    var eventId: Long = 0,
) : Parcelable {

    /** The refuel as api/refuel takes it; id and eventId stay on the device */
    fun toJsonForApi(): String = JSONObject()
        .put("vehicle_id", vehicleId)
        .put("vehicle_name", vehicleName)
        .put("licensePlate", licensePlate)
        .put("total", total)
        .put("liters", liters)
        .put("poi_id", poiId)
        .put("gasStationName", gasStationName)
        .put("fuelType", fuelType)
        .put("receiptId", receiptId)
        .put("odometer", odometer)
        .put("notes", notes)
        .put("timestamp", timestamp)
        .put("app", app)
        .toString()

    /**
     * This write order is the parcel format. createFromParcel reads the same fifteen values in the
     * same order, so any field added, removed or moved must change both lists together, or values
     * land in the wrong properties.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeLong(vehicleId)
        parcel.writeString(vehicleName)
        parcel.writeString(licensePlate)
        parcel.writeDouble(total)
        parcel.writeDouble(liters)
        parcel.writeLong(poiId)
        parcel.writeString(gasStationName)
        parcel.writeString(fuelType)
        parcel.writeString(receiptId)
        parcel.writeString(odometer)
        parcel.writeString(notes)
        parcel.writeLong(timestamp)
        parcel.writeString(app)
        parcel.writeLong(eventId)
    }

    /**
     * No file descriptors are written, so the flags are 0.
     */
    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Refuel> {
        /**
         * Arguments are positional in the constructor's property order. Each string is asserted
         * non-null, which holds for parcels from writeToParcel because every string property is
         * non-null.
         */
        override fun createFromParcel(parcel: Parcel) = Refuel(
            parcel.readLong(),
            parcel.readLong(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readLong(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readLong(),
            parcel.readString()!!,
            parcel.readLong(),
        )

        /**
         * Returns the null-filled array that the Parcelable contract asks for.
         */
        override fun newArray(size: Int) = arrayOfNulls<Refuel>(size)
    }
}
