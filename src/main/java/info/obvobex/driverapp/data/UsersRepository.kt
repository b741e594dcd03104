/*
 * Serves cached users to the jobs library and refreshes the cache from API users. After each
 * refresh it records the time of the refresh in shared preferences.
 */
package info.obvobex.driverapp.data

import android.content.SharedPreferences
import info.obvobex.apirepository.model.ApiUser
import info.obvobex.lib.jobs.models.User

class UsersRepository(
    private val usersDao: UsersDao,
    private val sharedPreferences: SharedPreferences
) : info.obvobex.lib.jobs.repository.UsersRepository {

    override suspend fun getUser(userId: Long): User? =
        usersDao.getById(userId)?.toUser()

    fun updateUsers(apiUsers: List<ApiUser>) {
        usersDao.deleteAndInsert(
            apiUsers.map { it.toUserEntity() }
        )
        // The timestamp is written only after deleteAndInsert returns, so a failed insert leaves
        // the previous time in place. apply() writes it asynchronously.
        sharedPreferences.edit().putLong(PREF_USERS_UPDATE_TIMESTAMP, System.currentTimeMillis()).apply()
    }

    /**
     * Returns 0 until the first updateUsers call.
     */
    fun getLastUpdateTimestamp() = sharedPreferences.getLong(PREF_USERS_UPDATE_TIMESTAMP, 0)

    companion object {
        private const val PREF_USERS_UPDATE_TIMESTAMP = "users_update_timestamp"
    }
}
