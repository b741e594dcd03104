/*
 * A user's id and profile details, with the ids of their groups.
 */
package info.obvobex.lib.jobs.models

data class User(
    val id: Long,
    val name: String?,
    val username: String?,
    val email: String?,
    val pictureUrl: String?,
    val phone: String?,
    val mobile: String?,
    val groupIds: List<Long>?,
)
