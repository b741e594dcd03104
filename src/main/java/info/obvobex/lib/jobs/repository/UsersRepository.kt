package info.obvobex.lib.jobs.repository

import info.obvobex.lib.jobs.models.User

interface UsersRepository {
    /**
     * Suspends, so it must be called from a coroutine; null when the user is not known.
     */
    suspend fun getUser(userId: Long): User?
}
