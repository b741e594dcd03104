/*
 * Points to one picture answer by its JSON id, its question id and an optional repetition, with
 * optional URI, path and database id fields. fromJson builds one locator from a JSON object.
 * fromJsonArray groups locators by question id and stamps each with the name and timestamp of the
 * FormResponseDAO it came from. Equality and hashing use only the constructor fields, so that
 * added name and timestamp never affect matching.
 */
package info.obvobex.formslib.models

import androidx.collection.LongSparseArray
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class PictureResponseLocator(
        var pid: String = "",
        var question_id: Long = 0,
        var index: Int = 0,
        var repetition: Int? = null,
        var uri: String? = null,
        var path: String? = null,
        var dbID: Long = -1
) : CompletedItem {
    /**
     * Declared outside the constructor, so name and timestamp are left out of equals and hashCode;
     * fromJsonArray fills them in.
     */
    var name: String? = null
    var timestamp: Long = 0

    /**
     * Compares the seven constructor properties; two locators that differ only in name or
     * timestamp are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PictureResponseLocator) return false

        if (pid != other.pid) return false
        if (question_id != other.question_id) return false
        if (index != other.index) return false
        if (repetition != other.repetition) return false
        if (uri != other.uri) return false
        if (path != other.path) return false
        if (dbID != other.dbID) return false

        return true
    }

    /**
     * Hashes the same fields that equals compares, using the usual multiplier of 31 and 0 for null
     * values, so equal locators hash alike.
     */
    override fun hashCode(): Int {
        var result = pid.hashCode()
        result = 31 * result + question_id.hashCode()
        result = 31 * result + index
        result = 31 * result + (repetition?.hashCode() ?: 0)
        result = 31 * result + (uri?.hashCode() ?: 0)
        result = 31 * result + (path?.hashCode() ?: 0)
        result = 31 * result + dbID.hashCode()
        return result
    }

    companion object {
        /**
         * The locators of each question, in the array's order, so every repetition keeps its own.
         */
        @Throws(JSONException::class)
        fun fromJsonArray(tuple: FormResponseDAO, json: JSONArray?): LongSparseArray<MutableList<PictureResponseLocator>> {
            val result = LongSparseArray<MutableList<PictureResponseLocator>>()
            // A null or empty array returns an empty map.
            if (json != null && json.length() > 0) {
                for (i in 0 until json.length()) {
                    val locator = fromJson(json.getJSONObject(i))
                    if (locator != null) {
                        locator.name = tuple.name
                        locator.timestamp = tuple.timestamp
                        // The first locator for a question finds no list and starts a new one, and
                        // later locators are appended in order; for example, two entries for
                        // question 7 give [first, second].
                        result.put(locator.question_id, (result.get(locator.question_id) ?: mutableListOf()).apply { add(locator) })
                    }
                }
            }
            return result
        }

        @Throws(JSONException::class)
        fun fromJson(json: JSONObject?): PictureResponseLocator? {
            return if (json != null) {
                val pictureResponseLocator = PictureResponseLocator()
                pictureResponseLocator.pid = json.getString("id")
                pictureResponseLocator.question_id = json.getLong("question_id")
                // isNull is true for both an absent key and a JSON null, so repetition stays null
                // in either case.
                if (!json.isNull("repetition")) {
                    try {
                        // A value that can't be read as an int is ignored, leaving repetition
                        // null.
                        pictureResponseLocator.repetition = json.getInt("repetition")
                    } catch (ignored: JSONException) {
                    }
                }
                pictureResponseLocator
            } else {
                null
            }
        }
    }
}
