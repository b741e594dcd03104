/*
 * Room data access for the states table: lookup by id, a row count, an observable list of all
 * rows, and inserts that replace rows with clashing keys.
 */
package info.obvobex.driverapp.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

import info.obvobex.driverapp.models.State

@Dao
interface StatesDao {

    @Query("SELECT * FROM states WHERE id=:id")
    fun getById(id: Long): State

    @Query("SELECT COUNT(*) FROM states")
    fun count(): Int

    @Query("SELECT * FROM states")
    fun all(): LiveData<List<State>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(states: List<State>)

    @Update
    fun update(vararg state: State)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(state: State): Long

    @Delete
    fun delete(state: State)

    @Query("DELETE FROM states")
    fun deleteAll()

    @Query("DELETE FROM states")
    suspend fun clear(): Int

    /**
     * The delete and insert share one transaction, so a failing insert rolls back the delete and
     * the old rows stay.
     */
    @Transaction
    fun deleteAllAndInsert(states: List<State>) {
        deleteAll()
        insertAll(states)
    }
}
