package info.obvobex.formslib.models

/**
 * A picture slot the server returns after a form upload: the photo of question [question_id]
 * (its [repetition] and [index]) is then sent with [id] as its response id.
 */
data class PictureResponse(
    val id: Long,
    val question_id: Long,
    val repetition: Int,
    val index: Int,
)
