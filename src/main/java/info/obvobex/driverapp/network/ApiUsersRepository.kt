/*
 * Fetches users through the service, parsing any error body as a UsersResponse.
 */
package info.obvobex.driverapp.network

class ApiUsersRepository(private val service: StsaInterface, private val httpClient: HttpClient) {

    fun fetchUsers(): UsersResponse {
        return try {
            httpClient.withLogoutOn401AndRetry({ gson, error ->
                gson.fromJson(error, UsersResponse::class.java)
            }) {
                val call = service.fetchUsers()
                call.execute()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            UsersResponse()
        }
    }

}
