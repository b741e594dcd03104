/*
 * Implements ApiPoiRepository by sending POI and POI-group requests through the service wrapped in
 * httpClient.exec, and by reading POI images from PoiImageDao. Every network method turns an
 * IOException into a null result. fetchAddress and getImagesForPoi suspend and move their work to
 * Dispatchers.IO, while the other methods do not suspend and run on the calling thread.
 */
package info.obvobex.driverapp.network

import info.obvobex.driverapp.data.PoiImageDao
import info.obvobex.lib.pois.api.ApiPoiRepository
import info.obvobex.lib.pois.api.toMap
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiImage
import info.obvobex.lib.pois.network.ApiPoi
import info.obvobex.lib.pois.network.ApiPoiGroup
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.google.gson.JsonParseException

/**
 * poiImageDao is internal rather than private, so code in the same module can reach the DAO.
 */
class AppApiPoiRepository(
	private val service: StsaInterface,
	private val httpClient: HttpClient,
	internal val poiImageDao: PoiImageDao): ApiPoiRepository {

	override suspend fun fetchAddress(latitude: Double, longitude: Double): String? {
		// Runs off the caller's thread. An IOException or JsonParseException yields null, so null means
		// no address could be fetched.
		return withContext(Dispatchers.IO) {
			try {
				val data = httpClient.exec<AddressResponse> {
					service.fetchAddress(latitude, longitude).execute()
				}.data
				// The response's data is parsed a second time with the client's Gson into
				// AddressJson, and a null parse result also gives null.
				httpClient.gson.fromJson(data, AddressJson::class.java)?.address
			} catch (e: IOException) {
				null
			} catch (e: JsonParseException) {
				null
			}
		}
	}

	override suspend fun getImagesForPoi(localPoiId: Long): List<PoiImage> {
		return withContext(Dispatchers.IO) {
			// A localPoiId of 0 skips the DAO and yields an empty list; any other id returns the
			// stored images converted with toPoiImage.
			if (localPoiId != 0L) {
				poiImageDao.getPoiImagesByLocalPoiId(localPoiId).map { it.toPoiImage() }
			} else {
				arrayListOf()
			}
		}
	}

	override fun getSinglePoi(serverId: Long): Poi? {
		try {
			val singlePoiResponse = httpClient.exec<SinglePoiResponse> {
				service.getSinglePoi(serverId).execute()
			}

			return singlePoiResponse.data

		} catch (e: IOException) {
			e.printStackTrace()
		}

		return null
	}

	fun createPoiGroup(poiGroup: ApiPoiGroup): CreatePoiGroupResponse? {
		try {
			return httpClient.exec<CreatePoiGroupResponse> {
				service.createPoiGroup(poiGroup.name, poiGroup.color).execute()
			}

		} catch (e: IOException) {
			e.printStackTrace()
		}

		return null
	}

	fun updatePoiGroup(poiGroup: ApiPoiGroup): CreatePoiGroupResponse? {
		try {
			// Uses the group's id to target an existing group and reuses CreatePoiGroupResponse as
			// its result type.
			return httpClient.exec<CreatePoiGroupResponse> {
				service.updatePoiGroup(poiGroup.id, poiGroup.name, poiGroup.color).execute()
			}

		} catch (e: IOException) {
			e.printStackTrace()
		}

		return null
	}

	fun createPoi(poi: ApiPoi): CreatePoiResponse? {
		try {
			return httpClient.exec<CreatePoiResponse> {
				service.createPoi(poi.toMap()).execute()
			}

		} catch (e: IOException) {
			e.printStackTrace()
		}

		return null
	}

	fun updatePoi(poi: ApiPoi): CreatePoiResponse? {
		try {
			return httpClient.exec<CreatePoiResponse> {
				service.updatePoi(poi.id, poi.toMap()).execute()
			}

		} catch (e: IOException) {
			e.printStackTrace()
		}

		return null
	}

}
