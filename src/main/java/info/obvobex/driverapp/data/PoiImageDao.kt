/*
 * Room access to the poi_images table, where rows are found by localId or by the owning POI's
 * localPoiId. Inserts replace rows whose key clashes, and getPoiImagesNotSynced selects the rows
 * whose imageUpdated flag is 1.
 */
package info.obvobex.driverapp.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import info.obvobex.lib.pois.data.PoiImageEntity

@Dao
interface PoiImageDao {

    // Insert

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(poiImage: PoiImageEntity): Long

    /**
     * Returns the row ids in input order; under REPLACE a clashing row is deleted and then
     * inserted again.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(poiImages: List<PoiImageEntity>): List<Long>

    @Query("SELECT COUNT(*) FROM poi_images WHERE localPoiId = :poiId")
    fun count(poiId: Long): Int

    // Query

    @Query("SELECT * FROM poi_images WHERE localId = :localId LIMIT 1")
    fun getPoiImageByLocalId(localId: Long): PoiImageEntity?

    @Query("SELECT * FROM poi_images WHERE localPoiId = :localPoiId")
    fun getPoiImagesByLocalPoiId(localPoiId: Long): List<PoiImageEntity>

    @Query("SELECT * FROM poi_images WHERE imageUpdated = 1")
    fun getPoiImagesNotSynced(): List<PoiImageEntity>

    // Update

    @Update
    fun update(poiImage: PoiImageEntity)

    @Update
    fun updateAll(poiImages: List<PoiImageEntity>)

    // Delete

    @Query("DELETE FROM poi_images WHERE localPoiId = :localPoiId")
    fun deleteAll(localPoiId: Long)

    /**
     * With no argument, every image row of every POI is removed.
     */
    @Query("DELETE FROM poi_images")
    fun deleteAll()
}
