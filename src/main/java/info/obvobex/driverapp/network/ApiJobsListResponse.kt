/*
 * Response carrying a nullable list of ApiJob entries.
 */
package info.obvobex.driverapp.network

import info.obvobex.apirepository.model.ApiJob

class ApiJobsListResponse : StsaApiResponse() {
    val data: List<ApiJob>? = null
}
