/*
 * A place group as the library reads it: its ids, name and colour.
 */
package info.obvobex.lib.pois.interfaces

interface LibraryPoiGroup {
    val localId: Long
    val serverId: Long?
    val name: String
    val color: String
}
