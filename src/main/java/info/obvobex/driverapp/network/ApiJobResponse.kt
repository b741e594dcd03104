/*
 * Response wrapping one optional ApiJob, left null when absent.
 */
package info.obvobex.driverapp.network

import info.obvobex.apirepository.model.ApiJob

data class ApiJobResponse(val data: ApiJob? = null) : StsaApiResponse()
