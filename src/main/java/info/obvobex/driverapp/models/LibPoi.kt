/*
 * Adapts the library Poi to the Android Parcel format. The constructor takes the round flag as an
 * Int, passes Poi a Boolean that is true only for 1, and keeps the raw Int for parceling.
 * writeToParcel flattens every field in a fixed order, putting an Int presence marker before each
 * nullable Long. CREATOR.createFromParcel reads that same order back into a new LibPoi, so any
 * reordering in one method must be mirrored in the other.
 */
package info.obvobex.driverapp.models

import android.os.Parcel
import android.os.Parcelable
import info.obvobex.lib.pois.models.Poi

class LibPoi(
    localId: Long,
    serverId: Long?,
    name: String,
    latitude: Double,
    longitude: Double,
    radius: Double,
    private val _isRound: Int,
    localGroupId: Long?,
    serverGroupId: Long?,
    corners: String,
    area: Double,
    remoteId: String?,
    val _contact: String?,
    val _useAsAddress: Boolean
): Poi(
    localId,
    serverId,
    name,
    latitude,
    longitude,
    radius,
    _isRound == 1,
    localGroupId,
    serverGroupId,
    corners,
    area,
    remoteId,
    _contact,
    _useAsAddress
) {
    /**
     * A nullable Long is written as a lone 0 marker, or as a 1 marker followed by the value. For
     * example, serverId 42 writes 1 then 42, and null writes just 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(localId)
        if (serverId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(serverId)
        }
        parcel.writeString(name)
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        parcel.writeDouble(radius)
        // Writes the raw Int rather than Poi's Boolean. A value such as 2 survives the round trip
        // unchanged, yet Poi still sees it as false.
        parcel.writeInt(_isRound)
        if (localGroupId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(localGroupId!!)
        }
        if (serverGroupId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(serverGroupId)
        }
        parcel.writeString(corners)
        parcel.writeDouble(area)
        // remoteId and _contact may be null and are read back without !!. name and corners are
        // read with !! and must not be null.
        parcel.writeString(remoteId)
        parcel.writeString(_contact)
        // The Boolean travels as an Int. createFromParcel treats any non-zero value as true.
        parcel.writeInt(if (_useAsAddress) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<LibPoi> {
        override fun createFromParcel(parcel: Parcel): LibPoi {
            // Reads in exactly the write order. Each nullable Long reads its marker first, and a
            // marker of 0 leaves no value to read.
            return LibPoi(
                parcel.readLong(),
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readString()!!,
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readLong(),
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readString()!!,
                parcel.readDouble(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<LibPoi?> {
            return arrayOfNulls(size)
        }
    }
}
