/*
 * Wraps a Retrofit service for storing refuels and searching points of interest, and sends every
 * request through one AuthApiCallHandler built from the same client and session. Each public
 * method gives the handler a response class and a block that runs the call synchronously with
 * execute(), so callers must stay off the main thread. Storing lets IOException and JSONException
 * reach the caller, while both searches catch them and return an empty list.
 */
package info.obvobex.lib.refuels.api

import com.google.android.gms.maps.model.LatLng
import info.obvobex.lib.auth.AuthApiCallHandler
import info.obvobex.lib.auth.SessionData
import info.obvobex.lib.auth.StsaApiResponse
import info.obvobex.lib.pois.network.ApiPoi
import info.obvobex.lib.refuels.models.Refuel
import java.io.IOException
import okhttp3.OkHttpClient
import org.json.JSONException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class RefuelsApi(okHttpClient: OkHttpClient, sessionData: SessionData) {

    private val authApiCallHandler: AuthApiCallHandler
    private val service: RefuelsService

    init {
        authApiCallHandler = AuthApiCallHandler(okHttpClient, sessionData)

        // Scalars is registered before Gson, so String and primitive bodies are handled as raw
        // text and every other type falls through to Gson.
        service = Retrofit.Builder()
            .baseUrl(sessionData.baseUrl())
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()
            .create(RefuelsService::class.java)
    }

    /**
     * Unlike the two searches, this method does not catch failures, so the caller receives
     * whatever the handler throws.
     */
    @Throws(IOException::class, JSONException::class)
    fun storeFuelForm(refuelForm: Refuel): StsaApiResponse = authApiCallHandler.callApi(StsaApiResponse::class.java) {
        service.storeRefuel(refuelForm.toJsonForApi()).execute()
    }

    fun searchPoisByName(hint: String): List<ApiPoi> {

        return try {
            val apiPoiResponse = authApiCallHandler.callApi(PoiListApiResponse::class.java) {
                service.searchPoisByHint(hint).execute()
            }

            // A null data list gives an empty list, and each entry is copied into an ApiPoi marked
            // visible, with groupIdRemote left blank.
            return apiPoiResponse.data?.map {
                ApiPoi(
                    id = it.id,
                    name = it.name,
                    latitude = it.latitude,
                    longitude = it.longitude,
                    groupId = it.groupId,
                    groupIdRemote = "",
                    area = it.area,
                    isVisible = true,
                    remoteId = it.remoteId
                )
            } ?: listOf()

        } catch (e: IOException) {
            e.printStackTrace()
            listOf()
        } catch (e: JSONException) {
            e.printStackTrace()
            listOf()
        }
    }

    fun searchPoisInArea(bottomLeft: LatLng, upperRight: LatLng): List<ApiPoi> {

        return try {
            val apiPoiResponse = authApiCallHandler.callApi(PoiListApiResponse::class.java) {
                // Longitudes come before latitudes, so a bottom-left at lat 10, lng 20 and an
                // upper-right at lat 11, lng 21 give "20.0,10.0,21.0,11.0".
                val area: String =
                    "${bottomLeft.longitude},${bottomLeft.latitude},${upperRight.longitude},${upperRight.latitude}"
                service.searchPoisInArea(area).execute()
            }

            return apiPoiResponse.data?.map {
                ApiPoi(
                    id = it.id,
                    name = it.name,
                    latitude = it.latitude,
                    longitude = it.longitude,
                    groupId = it.groupId,
                    groupIdRemote = "",
                    area = it.area,
                    isVisible = true,
                    remoteId = it.remoteId
                )
            } ?: listOf()

        } catch (e: IOException) {
            e.printStackTrace()
            listOf()
        } catch (e: JSONException) {
            e.printStackTrace()
            listOf()
        }
    }
}
