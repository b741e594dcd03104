/*
 * Carries a labelled phone number as a Parcelable, so it can travel in an intent extra.
 */
package info.obvobex.formslib.wizard

import android.os.Parcel
import android.os.Parcelable

/**
 * A contact's phone the send-to-contact page offers, with the label shown next to it.
 */
class ExternalPhone(val label: String, val phone: String) : Parcelable {

    override fun describeContents() = 0

    /**
     * The label is written first and then the phone; createFromParcel reads them back in this same
     * order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(label)
        dest.writeString(phone)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ExternalPhone> = object : Parcelable.Creator<ExternalPhone> {
            override fun createFromParcel(source: Parcel): ExternalPhone =
                ExternalPhone(source.readString()!!, source.readString()!!)

            override fun newArray(size: Int): Array<ExternalPhone?> = arrayOfNulls(size)
        }
    }
}
