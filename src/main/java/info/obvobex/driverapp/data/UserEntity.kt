/*
 * Room table that caches users, one row per user, keyed by the id copied from the API user. Every
 * other column may be null.
 */
package info.obvobex.driverapp.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room maps each constructor parameter to the column named in its ColumnInfo.
 */
@Entity
@Suppress("CanBeParameter")
class UserEntity(
    @PrimaryKey @ColumnInfo(name = "id") val id: Long,
    @ColumnInfo(name = "name") val name: String?,
    @ColumnInfo(name = "username") val username: String?,
    @ColumnInfo(name = "email") val email: String?,
    @ColumnInfo(name = "pictureUrl") val pictureUrl: String?,
    @ColumnInfo(name = "phone") val phone: String?,
    @ColumnInfo(name = "mobile") val mobile: String?,
    @ColumnInfo(name = "groupIds") val groupIds: List<Long>?
)
