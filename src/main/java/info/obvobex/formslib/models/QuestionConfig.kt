/*
 * Holds three optional question settings read from JSON via Gson and passes them through an
 * Android Parcel. Each nullable Boolean is written as a presence int (0 for null, 1 otherwise)
 * followed by 1 or 0 for its value. The currency string is written last, and createFromParcel
 * reads the fields back in that same order.
 */
package info.obvobex.formslib.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class QuestionConfig(@SerializedName("allow_gallery") val allowGallery: Boolean?,
                          @SerializedName("allow_multiple") val allowMultiple: Boolean?,
                          @SerializedName("currency_symbol") val currencySymbol: String?) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        if (allowGallery == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if (allowGallery) 1 else 0)
        }
        if (allowMultiple == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if (allowMultiple) 1 else 0)
        }
        out.writeString(currencySymbol)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<QuestionConfig> {
        override fun createFromParcel(parcel: Parcel): QuestionConfig {
            // Arguments are evaluated left to right, so the reads follow the write order. The two
            // flag tests are phrased differently but both treat 0 as null; for example, the ints
            // 1,0 give false.
            return QuestionConfig(
                    if (parcel.readInt() == 0) { null } else { parcel.readInt()!=0 },
                    if (parcel.readInt() != 0) { parcel.readInt()!=0 } else { null },
                    parcel.readString())
        }

        override fun newArray(size: Int): Array<QuestionConfig?> {
            return arrayOfNulls(size)
        }
    }
}
