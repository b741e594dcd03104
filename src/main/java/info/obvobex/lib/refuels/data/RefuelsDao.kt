/*
 * Room access to the Refuel table: insert returns the new row id, and the lookups select one row
 * by primary key or by history event.
 */
package info.obvobex.lib.refuels.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import info.obvobex.lib.refuels.models.Refuel

@Dao
interface RefuelsDao {
    @Insert
    fun insert(refuel: Refuel): Long

    @Query("SELECT * FROM Refuel WHERE id = :id")
    fun getById(id: Long): Refuel?

    @Query("SELECT * FROM Refuel WHERE eventId = :eventId")
    fun getByEventId(eventId: Long): Refuel
}
