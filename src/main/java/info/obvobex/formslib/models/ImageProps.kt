/*
 * Pairs an image URI with an optional file path and converts it to and from JSON with Gson.
 */
package info.obvobex.formslib.models

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ImageProps(val uri: String, val path: String?) {
    fun toJson(): String {
        return Gson().toJson(this)
    }

    companion object {

        /**
         * Blank input returns null without calling Gson; malformed non-blank text makes Gson
         * throw.
         */
        fun fromJson(src: String): ImageProps? {
            return if (src.isNotBlank()) Gson().fromJson(src, ImageProps::class.java)
            else null
        }


        /**
         * Unlike fromJson, this uses the caller's Gson and turns any parse exception into null.
         */
        fun parse(gson: Gson, src: String): ImageProps? = try {
            gson.fromJson(src, ImageProps::class.java)
        } catch (ex: Exception) {
            null
        }

        /**
         * Empty input gives an empty list; the TypeToken keeps the generic element type, so Gson
         * builds ImageProps items.
         */
        fun parseArray(gson: Gson, src: String): List<ImageProps> {
            return if (src.isNotEmpty()) {
                val type = object : TypeToken<List<ImageProps>>() {}.type
                gson.fromJson(src, type)
            } else {
                emptyList()
            }
        }

    }

}
