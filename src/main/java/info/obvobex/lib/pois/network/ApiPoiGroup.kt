/*
 * A place group as the server sends it; deactivated defaults to 0.
 */
package info.obvobex.lib.pois.network

data class ApiPoiGroup(
    val id: Long,
    val name: String,
    val color: String,
    val deactivated: Int = 0,
)
