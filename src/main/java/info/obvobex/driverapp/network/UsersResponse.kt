/*
 * Response holding a list of ApiUser records, empty by default.
 */
package info.obvobex.driverapp.network

import info.obvobex.apirepository.model.ApiUser

class UsersResponse(val data: List<ApiUser> = listOf()) : StsaApiResponse()
