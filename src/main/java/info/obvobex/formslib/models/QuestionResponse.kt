/*
 * Collects one answer to a question: the stored value, its shown text, a duration, a type that
 * defaults to textbox, a repetition number and photo info. It can be turned into a JSONObject.
 * Each setter returns the same instance, so calls can be chained before toJsonObject.
 */
package info.obvobex.formslib.models

import org.json.JSONObject

class QuestionResponse(
    private val id: Int,
    var response: String = "",
    var responseDisplay: String = "",
    var duration: Long = 0,
    var type: String = "textbox",
    var repetition: Int = 0,
    var photosInfo: String = "",
) {
    fun setResponseValue(string: String): QuestionResponse {
        response = string
        return this
    }

    fun setDuration(duration: Long): QuestionResponse {
        this.duration = duration
        return this
    }

    fun setResponseDisplay(string: String): QuestionResponse {
        this.responseDisplay = string
        return this
    }

    fun setType(string: String): QuestionResponse {
        this.type = string
        return this
    }

    fun setRepetition(int: Int): QuestionResponse {
        this.repetition = int
        return this
    }

    fun setPhotosInfo(string: String): QuestionResponse {
        this.photosInfo = string
        return this
    }

    /**
     * The keys match the property names, and id is written even though the class gives it no
     * public getter.
     */
    fun toJsonObject(): JSONObject {
        return JSONObject()
            .put("id", id)
            .put("response", response)
            .put("responseDisplay", responseDisplay)
            .put("duration", duration)
            .put("type", type)
            .put("repetition", repetition)
            .put("photosInfo", photosInfo)
    }
}
