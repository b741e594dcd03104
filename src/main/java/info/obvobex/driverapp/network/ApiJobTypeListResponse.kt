/*
 * Response carrying a nullable list of ApiJobType entries.
 */
package info.obvobex.driverapp.network

import info.obvobex.apirepository.model.ApiJobType

class ApiJobTypeListResponse : StsaApiResponse() {
    val data: List<ApiJobType>? = null
}
