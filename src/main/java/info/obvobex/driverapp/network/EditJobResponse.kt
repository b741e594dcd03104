/*
 * Same shape as the create-job reply: StsaApiResponse plus an Id in data.
 */
package info.obvobex.driverapp.network

data class EditJobResponse(val data: Id) : StsaApiResponse()
