/*
 * Declares the Retrofit calls that send a refuel and find gas stations; both searches use the same
 * endpoint and differ only in the query parameter they fill, hint or area.
 */
package info.obvobex.lib.refuels.api

import info.obvobex.lib.auth.StsaApiResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface RefuelsService {
    /** [json] is the refuel as Refuel.toJsonForApi() writes it */
    @FormUrlEncoded
    @POST("api/refuel")
    fun storeRefuel(@Field("json") json: String): Call<StsaApiResponse>

    @GET("api/pois/search")
    fun searchPoisByHint(@Query("hint") hint: String): Call<PoiListApiResponse>

    /** [area] is "swLng,swLat,neLng,neLat" */
    @GET("api/pois/search")
    fun searchPoisInArea(@Query("area") area: String): Call<PoiListApiResponse>
}
