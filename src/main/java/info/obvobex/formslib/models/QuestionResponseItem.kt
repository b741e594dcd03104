/*
 * Holds one answer's fields, with a Long id, as read-only values.
 */
package info.obvobex.formslib.models

class QuestionResponseItem(
    val id: Long,
    val response: String,
    val responseDisplay: String,
    val duration: Long,
    val type: String,
    val photosInfo: String,
    val repetition: Int
)
