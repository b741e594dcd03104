/*
 * Sync state of a row; each constant carries the Int that Room stores for it.
 */
package info.obvobex.lib.pois.data

enum class SyncStatus(val value: Int) {
    SYNCED(0),
    ERROR(1),
    PENDING(2),
    /**
     * SyncStatusConverter.fromInt returns this for any stored Int that matches no other constant.
     */
    UNKNOWN(-1)
}
