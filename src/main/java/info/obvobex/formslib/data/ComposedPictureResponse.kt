package info.obvobex.formslib.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A photo answer waiting for upload, paired with the picture slot [pictureId] the server gave it.
 */
@Entity(tableName = "pictures_composition")
data class ComposedPictureResponse(
    val pictureId: Long,
    val questionId: Long,
    val uri: String,
    val path: String?,
    val repetition: Int,
) {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
}
