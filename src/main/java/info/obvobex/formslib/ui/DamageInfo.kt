package info.obvobex.formslib.ui

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import info.obvobex.formslib.models.ImageProps
import java.io.Serializable

/**
 * [DamageInfo]: Holds information about a damage point drawn on a vehicle side.
 * This entity implements [Parcelable] so it can be passed between components, and [Serializable]
 * as it also travels inside serialized lists.
 */
data class DamageInfo(
        var level: Int,
        var xp: Float,
        var yp: Float,
        var comment: String = "",
        var photosInfo: String = ""
) : Parcelable, Serializable {

    /**
     * Appends a new set of (uri, path) values to the JSON list of photos info.
     */
    fun appendPhotoInfo(uri: String, path: String?) {
        // Existing entries are kept and the whole list is re-serialized, so photosInfo holds the
        // complete JSON array after each call.
        val gson = Gson()
        val infos = ImageProps.parseArray(gson, photosInfo).toMutableList()
        infos.add(ImageProps(uri, path))
        this.photosInfo = gson.toJson(infos)
    }

    /**
     * Retrieves a list containing the photo paths stored in [photosInfo].
     */
    fun photoPaths(): List<String> {
        val gson = Gson()
        val photosInfoArray = ImageProps.parseArray(gson, photosInfo)
        // Only each entry's path is returned; the uri stored alongside it is dropped.
        return photosInfoArray.mapNotNull {
            it.path
        }
    }

    /**
     * Clears the value of [photosInfo].
     */
    fun removePhotosInfo(): Unit {
        // VehicleSideThumbnailView treats a blank value as "no photos" when deciding whether to
        // show the camera icon.
        this.photosInfo = ""
    }

    override fun describeContents() = 0

    /**
     * Writes the fields in constructor order; CREATOR reads them back in the same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(level)
        writeFloat(xp)
        writeFloat(yp)
        writeString(comment)
        writeString(photosInfo)
    }

    companion object {
        /**
         * Name of the photos info field.
         */
        const val PHOTOS_INFO_NAME = "photosInfo"

        @JvmField
        val CREATOR: Parcelable.Creator<DamageInfo> = object : Parcelable.Creator<DamageInfo> {
            override fun createFromParcel(source: Parcel): DamageInfo =
                DamageInfo(source.readInt(), source.readFloat(), source.readFloat(), source.readString()!!, source.readString()!!)

            override fun newArray(size: Int): Array<DamageInfo?> = arrayOfNulls(size)
        }
    }
}
