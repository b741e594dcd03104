package info.obvobex.driverapp.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import info.obvobex.lib.pois.data.PoiEntity

@Dao
interface PoiDao {

    // Insert

    /** An edited POI keeps its local id and replaces its row */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(poi: PoiEntity): Long

    /**
     * Default conflict strategy aborts, so a duplicate primary key makes the whole call throw.
     */
    @Insert
    fun insert(pois: List<PoiEntity>)

    @Query("SELECT * FROM pois WHERE id = :serverId LIMIT 1")
    fun getPoiByServerId(serverId: Long): PoiEntity?

    @Query("DELETE FROM pois WHERE id = :serverId")
    fun deleteByServerId(serverId: Long)

    @Query("DELETE FROM pois")
    fun deleteAllPois()

    // Get all POIs whose server id is in this List.
    @Query("SELECT * FROM pois WHERE id IN (:serverIds)")
    fun getPoisFromServerIds(serverIds: List<Long>): List<PoiEntity>

    // Get all POIs whose local id is in this List.
    @Query("SELECT * FROM pois WHERE localId IN (:localIds)")
    fun getPoisFromLocalIds(localIds: List<Long>): List<PoiEntity>?

    // Get all POIs whose group server id is in this List.
    @Query("SELECT * FROM pois WHERE groupId IN (:serverGroupIds)")
    fun getPoisFromGroupIds(serverGroupIds: List<Long>): List<PoiEntity>

    // Get number of POIs.
    @Query("SELECT COUNT(*) FROM pois")
    fun count(): Int

    @Delete
    fun delete(pois: List<PoiEntity>)

    /**
     * Inserts run first; if an insert throws on a duplicate key, the deletes are never reached.
     */
    fun insertActiveAndDeleteInactivePois(active: List<PoiEntity>, inactive: List<PoiEntity>) {
        insert(active)
        delete(inactive)
    }

    /**
     * Returns the localId of one arbitrary POI in the group, or null when the group has none.
     */
    @Query("SELECT localId FROM pois WHERE groupId = :serverGroupId LIMIT 1")
    fun getPoiGroupLocalId(serverGroupId: Long?): Long?

    // Get list of POIs that bounds contain a certain location.
    @Query("SELECT * FROM pois " +
            "WHERE swLat <= :latitude AND neLat >= :latitude AND swLng <= :longitude AND neLng >= :longitude " +
            "ORDER BY " +
            "CASE WHEN groupOrder IS NULL THEN 1 ELSE 0 END ASC, " +
            // NULL order last
            "CASE WHEN groupOrder is null THEN null ELSE groupOrder END ASC, " +
            "CASE WHEN groupName IS NULL THEN 1 ELSE 0 END ASC, "
            +  // NULL name last
            "groupName, " +
            "CASE WHEN `order` IS NULL THEN 1 ELSE 0 END ASC, " +  // NULL order last
            "`order`, name")
    /**
     * SQLite puts NULLs first in ascending order, so each CASE flag (0 for set, 1 for NULL) moves
     * NULLs last: groupOrder, then groupName, then order, then name.
     */
    fun getPoisWhichBoundsContainLocation(latitude: Double, longitude: Double): List<PoiEntity>

    /**
     * POIs listed by id match wherever they are; group members match only when their bounds
     * contain the point. Non-attractions sort before attractions.
     */
    @Query("SELECT * FROM pois WHERE id IN (:poiServerIds)" +
            " OR (groupId IS NOT NULL AND groupId IN(:groupIds)" +
            " AND swLat <= :latitude AND neLat >= :latitude AND swLng <= :longitude AND neLng >= :longitude)" +
            " ORDER BY CASE WHEN isAttraction = 0 THEN 0 ELSE 1 END ASC" + // To make attractions last.
            ", CASE WHEN groupOrder IS NULL THEN 1 ELSE 0 END ASC" + // NULL order last
            ", CASE WHEN groupOrder is null THEN null ELSE groupOrder END ASC" +
            ", CASE WHEN groupName IS NULL THEN 1 ELSE 0 END ASC" + // NULL name last
            ", groupName" +
            ", CASE WHEN `order` IS NULL THEN 1 ELSE 0 END ASC" + // NULL order last
            ", `order`" +
            ", name")
    fun getPoisContainingLocationByIdsOrGroupIds(latitude: Double, longitude: Double, poiServerIds: List<Long>, groupIds: List<Long>): List<PoiEntity>

    /**
     * Matches only POIs whose whole bounds lie inside the box; partly overlapping ones are left
     * out.
     */
    @Query("SELECT * FROM pois WHERE swLat >= :swLat AND neLat <= :neLat AND swLng >= :swLng AND neLng <= :neLng")
    fun getPoisInsideBounds(swLat: Double, swLng: Double, neLat: Double, neLng: Double): List<PoiEntity>

    @Query("SELECT * FROM pois WHERE swLat >= :swLat AND neLat <= :neLat AND swLng >= :swLng AND neLng <= :neLng LIMIT :limit")
    fun getPoisInsideBoundsWithLimit(swLat: Double, swLng: Double, neLat: Double, neLng: Double, limit: Int): List<PoiEntity>

    @Query("SELECT * FROM pois WHERE localId = :localId LIMIT 1")
    fun getPoiByLocalId(localId: Long): PoiEntity?

    @Query("SELECT * FROM pois WHERE name LIKE :hint OR nearby LIKE :hint OR groupName LIKE :hint")
    fun getPoisByHint(hint: String): List<PoiEntity>
}
