/*
 * Room access to the poi_groups table. Inserts replace rows with a conflicting key, and reads
 * select by local or server id, with one query exposed as a Flow for observers.
 * insertActiveAndDeleteInactive runs an insert and a delete as one transaction.
 */
package info.obvobex.lib.pois.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PoiGroupDao {
    /**
     * With REPLACE, a row with a clashing key is removed and the new one is inserted. The returned
     * row ids follow the input order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(poiGroupEntities: List<PoiGroupEntity>) : List<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(poiGroupEntity: PoiGroupEntity) : Long

    @Delete
    fun delete(poiGroupEntities: List<PoiGroupEntity>)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(vararg poiGroupEntities: PoiGroupEntity)

    /**
     * The Flow emits the full list again after each change to poi_groups.
     */
    @Query("SELECT * FROM poi_groups")
    fun getPoiGroupsAsFlow(): Flow<List<PoiGroupEntity>>

    @Query("SELECT * FROM poi_groups")
    fun getPoiGroups(): List<PoiGroupEntity>

    @Query("SELECT count(local_id) FROM poi_groups")
    fun count() : Int

    @Query("DELETE FROM poi_groups")
    fun deleteAllPoiGroups()

    /**
     * Room expands the list into the IN clause, and an empty list matches no rows.
     */
    @Query("SELECT * FROM poi_groups WHERE server_id IN (:serverIds)")
    fun getPoiGroupsFromServerIds(serverIds: List<Long>): List<PoiGroupEntity>

    @Query("SELECT * FROM poi_groups WHERE local_id IN (:localIds)")
    fun getPoiGroupsFromLocalIds(localIds: List<Long>): List<PoiGroupEntity>

    @Query("SELECT * FROM poi_groups WHERE local_id=:localId")
    fun getPoiGroupByLocalId(localId: Long): PoiGroupEntity?

    @Query("SELECT * FROM poi_groups WHERE server_id=:serverId")
    fun getPoiGroupByServerId(serverId: Long): PoiGroupEntity?

    @Transaction
    fun insertActiveAndDeleteInactive(active: List<PoiGroupEntity>, inactive: List<PoiGroupEntity>) {
        // Because this runs in one transaction, a failure in either step rolls back both, and
        // observers never see the inserts without the deletes.
        insert(active)
        delete(inactive)
    }
}
