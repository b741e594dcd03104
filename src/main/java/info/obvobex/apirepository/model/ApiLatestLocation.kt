/*
 * Holds a latitude and longitude with its timestamp, the type of ApiJob.latestLocation.
 */
package info.obvobex.apirepository.model

data class ApiLatestLocation(val latitude: Double, val longitude: Double, val timestamp: Long)
