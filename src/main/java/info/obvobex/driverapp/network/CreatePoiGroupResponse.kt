/*
 * Extends StsaApiResponse with a single nullable Long id at top level.
 */
package info.obvobex.driverapp.network

data class CreatePoiGroupResponse(val id: Long?) : StsaApiResponse()
