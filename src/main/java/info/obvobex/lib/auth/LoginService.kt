/*
 * Retrofit service posting credentials as form fields to login.php, with the reply read as
 * StsaApiResponse.
 */
package info.obvobex.lib.auth

import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface LoginService {
    @FormUrlEncoded
    @POST("login.php")
    fun login(@FieldMap credentials: Map<String, String>): Call<StsaApiResponse>
}
