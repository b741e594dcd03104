/*
 * A Room DAO that lists, looks up by id, batch-inserts and deletes ComposedPictureResponse rows in
 * pictures_composition. The batch insert returns the generated row ids in the same order as its
 * input list.
 */
package info.obvobex.driverapp.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import info.obvobex.formslib.data.ComposedPictureResponse

@Dao
interface ComposedPictureResponseDao {
    @Query("SELECT * FROM pictures_composition")
    fun all(): List<ComposedPictureResponse>

    @Query("SELECT * FROM pictures_composition WHERE id = :id")
    fun getById(id: Long): ComposedPictureResponse?

    @Insert
    fun insert(composedPictureResponses: List<ComposedPictureResponse>): List<Long>

    @Delete
    fun delete(locator: ComposedPictureResponse)
}
