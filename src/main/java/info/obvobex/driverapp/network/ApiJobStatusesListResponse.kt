/*
 * Response carrying nullable job statuses plus a customOrder string list, empty by default.
 */
package info.obvobex.driverapp.network

import info.obvobex.apirepository.model.ApiJobStatus

class ApiJobStatusesListResponse : StsaApiResponse() {
    val data: List<ApiJobStatus>? = null
    val customOrder: List<String> = emptyList()
}
