package info.obvobex.lib.pois.interfaces

/**
 * A place: round (centre and radius) or a polygon given by its corners.
 */
interface LibraryPoi {
    val localId: Long
    val serverId: Long?
    val name: String
    val latitude: Double
    val longitude: Double
    val radius: Double
    val isRound: Boolean
    var localGroupId: Long?
    val serverGroupId: Long?
    val corners: String
    val area: Double
    val remoteId: String?
}
