package info.obvobex.formslib.ui

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import info.obvobex.formslib.models.ImageProps
import kotlinx.android.parcel.Parcelize

/**
 * [DamageInfo]: Holds information about a damage point drawn on a vehicle side.
 * This entity implements [Parcelable] so it can be passed between components.
 */
@Parcelize
data class DamageInfo(
        var level: Int,
        var xp: Float,
        var yp: Float,
        var comment: String = "",
        var photosInfo: String = ""
) : Parcelable {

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
    fun getPhotosInfo(): List<String> {
        val gson = Gson()
        val photosInfoArray = ImageProps.parseArray(gson, photosInfo)
        // Only each entry's path is returned; the uri stored alongside it is dropped.
        return photosInfoArray.map {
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

    companion object {
        /**
         * Name of the photos info field.
         */
        const val PHOTOS_INFO_NAME = "photosInfo"
    }
}
