package info.obvobex.lib.jobs.repository

import info.obvobex.lib.jobs.models.User

interface UsersRepository {
    /**
     * Suspends, so it must be called from a coroutine; it always returns a non-null User.
     */
    suspend fun getUser(userId: Long): User
}
