/*
 * Wrapper for one nullable Long id, used as data in the job replies.
 */
package info.obvobex.driverapp.network

data class Id(val id: Long?)
