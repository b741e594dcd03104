/*
 * A Parcelable value holding a form result: response id, form name, timestamp and form id.
 * writeToParcel and CREATOR must keep the same field order, long, string, long, long, because the
 * parcel is read back by position.
 */
package info.obvobex.lib.jobs

import android.os.Parcel
import android.os.Parcelable

data class FormResult(var responseId: Long, val formName: String, val timestamp: Long, val formId: Long)   : Parcelable {
        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
            writeLong(responseId)
            writeString(formName)
            writeLong(timestamp)
            writeLong(formId)
        }

        companion object {
            @JvmField val CREATOR: Parcelable.Creator<FormResult> = object : Parcelable.Creator<FormResult> {
            override fun createFromParcel(parcel: Parcel): FormResult = with(parcel)
                {
                    FormResult(
                            readLong(),
                            readString()!!,
                            readLong(),
                            readLong()
                    )
                }

                override fun newArray(size: Int): Array<FormResult?> = arrayOfNulls(size)
            }
        }
    }
