package info.obvobex.lib.auth

/**
 * Where the libraries reach the server, and how they log in again.
 */
interface SessionData {
    fun baseUrl(): String

    /** The form fields of a login request */
    fun credentials(): Map<String, String>
}

/**
 * A session opened with client, user and password.
 */
class CredentialsSessionData(
    private val baseUrl: String,
    private val client: String,
    private val user: String,
    private val password: String,
) : SessionData {

    override fun baseUrl(): String = baseUrl

    override fun credentials(): Map<String, String> = mapOf(
        "client" to client,
        "username" to user,
        "password" to password,
        "rememberMe" to "1",
        "retcode" to "1",
    )
}
