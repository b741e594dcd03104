/*
 * Extends StsaApiResponse with one data field holding an Id, whose id may be null.
 */
package info.obvobex.driverapp.network

data class CreateJobResponse(val data: Id) : StsaApiResponse()
