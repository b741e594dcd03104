/*
 * Room access to the user cache: lookup by id, bulk insert and a full replace.
 */
package info.obvobex.driverapp.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface UsersDao {

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM UserEntity WHERE id = :id LIMIT 1")
    fun getById(id: Long): UserEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(users: List<UserEntity>): List<Long>

    @Query("DELETE FROM UserEntity")
    fun deleteAll()

    /**
     * Because this is one transaction, if the insert fails the delete is rolled back and the old
     * users stay.
     */
    @Transaction
    fun deleteAndInsert(users: List<UserEntity>) {
        deleteAll()
        insert(users)
    }

}
