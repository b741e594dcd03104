/*
 * Parcelable value holding a form's local id, server id, title, description and optional lists of
 * POI and POI group ids, so it can be passed between Android components. writeToParcel and
 * createFromParcel must handle the fields in the same order. Each nullable list is written as a
 * presence flag, then its size and its longs.
 */
package info.obvobex.formslib.models

import android.os.Parcel
import android.os.Parcelable

data class FormSummaryDAO(
	val id: Long,
	val serverID: Long,
	val title: String,
	var description: String?,
	var poiIds: ArrayList<Long>? = null,
	var poiGroupIds: ArrayList<Long>? = null
): Parcelable {
	companion object {
		@JvmField
		val CREATOR = object : Parcelable.Creator<FormSummaryDAO> {
			override fun createFromParcel(parcel: Parcel): FormSummaryDAO {
				val id = parcel.readLong()
				val serverID = parcel.readLong()
				// A title that comes back null throws NullPointerException here.
				val title = parcel.readString()!!
				val description = parcel.readString()
				// A flag of 0 means the list was null. Any other value means a size and that many
				// longs follow: 1, 2, 7, 9 rebuilds [7, 9].
				val isPoisIds = parcel.readInt()
				var poiIds:ArrayList<Long>? = null
				if (isPoisIds!=0) {
					val sizePoisIds = parcel.readInt()
					poiIds = ArrayList<Long>(sizePoisIds)
					for (i in 0 until sizePoisIds) {
						val value = parcel.readLong()
						poiIds.add(value)
					}
				}

				var poiGroupIds:ArrayList<Long>? = null
				// The group list is read after the POI list to match the write order.
				val isPoiGroupIds = parcel.readInt()
				if (isPoiGroupIds!=0){
					val sizePoiGroupIds = parcel.readInt()
					poiGroupIds = ArrayList(sizePoiGroupIds)
					for (i in 0 until sizePoiGroupIds) {
						val value = parcel.readLong()
						poiGroupIds.add(value)
					}
				}

				return FormSummaryDAO(id, serverID, title, description, poiIds, poiGroupIds)
			}

			override fun newArray(size: Int): Array<FormSummaryDAO?> {
				return arrayOfNulls(size)
			}
		}
	}

	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(out: Parcel, flags: Int) {
		out.apply {
			writeLong(id)
			writeLong(serverID)
			writeString(title)
			writeString(description)
			// Null stays distinct from an empty list: null writes only 0, while an empty list
			// writes 1 and then size 0.
			if (poiIds == null){
				writeInt(0)
			} else {
				writeInt(1)
				val sizePoisIds = poiIds?.size?:0
				writeInt(sizePoisIds)
				poiIds?.forEach {
					writeLong(it)
				}
			}

			if (poiGroupIds == null){
				writeInt(0)
			} else {
				writeInt(1)
				val sizePoiGroupIds = poiGroupIds?.size?:0
				writeInt(sizePoiGroupIds)
				poiGroupIds?.forEach {
					writeLong(it)
				}
			}
		}

	}
}
