/*
 * Room DAO for the forms table. Reads split on formType: rows where formType equals 1 go to the
 * inspection-named queries, and every other value to the rest. Results come back as LiveData, as
 * Flow, or as plain blocking lists. Inserts replace rows on conflict, and deleteAllAndInsert swaps
 * the whole table in one transaction.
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

import info.obvobex.formslib.data.Form

import kotlinx.coroutines.flow.Flow

@Dao
interface FormDao {
    /**
     * As a LiveData query, Room runs it in the background and emits again whenever the forms table
     * changes.
     */
    @Query("SELECT * FROM forms where formType=1 ORDER BY title")
    fun getInspectionForms(): LiveData<List<Form>>

    @Query("SELECT count(*) FROM forms where formType=1")
    fun getInspectionFormsCount(): LiveData<Int>

    /**
     * Plain List queries block the calling thread, and Room rejects them on the main thread unless
     * the database allows it.
     */
    @Query("SELECT * FROM forms where formType!=1 ORDER BY title")
    fun getNonInspectionFormsList(): List<Form>

    @Query("SELECT * FROM forms where formType!=1 ORDER BY title")
    fun getNonInspectionFormsListAsFlow(): Flow<List<Form>>

    /**
     * An empty formIds list expands to IN (), which matches no row, so the Flow emits an empty
     * list.
     */
    @Query("SELECT * FROM forms where formType!=1 and formId in (:formIds) ORDER BY title")
    fun getNonInspectionFormsListByIdsAsFlow(formIds: List<Long>): Flow<List<Form>>

    @Query("SELECT * FROM forms where formType!=1 and formId in (:formIds) ORDER BY title")
    fun getNonInspectionFormsListByIds(formIds: List<Long>): List<Form>

    @Query("SELECT distinct formId from forms order by formId")
    fun idList(): List<Long>

    /**
     * The serverId argument is compared with the formId column. LIMIT 1 returns the first match,
     * or null when there is none.
     */
    @Query("SELECT * FROM forms where formId = :serverId limit 1")
    fun getByServerId(serverId: Long): Form?

    @Query("DELETE FROM forms")
    suspend fun clear(): Int

    /**
     * With REPLACE, an incoming form that conflicts on a unique key deletes the stored row and
     * takes its place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(forms: List<Form>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(form: Form)

    /**
     * deleteAll and insert run in one transaction, so observers never see the table empty in
     * between, and a failing insert rolls back the delete.
     */
    @Transaction
    fun deleteAllAndInsert(forms: List<Form>) {
        deleteAll()
        insert(forms)
    }

    /**
     * An empty ids list makes NOT IN () true for every row, so every form is deleted.
     */
    @Query("DELETE from forms where formId not in (:ids)")
    fun deleteNotInIds(ids: List<Long>)

    @Query("DELETE from forms where formId in (:ids)")
    fun deleteByIds(ids: List<Long>)

    /**
     * Rows are matched by primary key, and forms with no matching row are left unchanged.
     */
    @Update
    fun update(vararg forms: Form)

    @Query("DELETE FROM forms")
    fun deleteAll()

    @Delete
    fun delete(forms: List<Form>)
}
