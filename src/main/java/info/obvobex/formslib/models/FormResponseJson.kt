/*
 * Holds one form response as a single JSONObject whose keys are the companion constants. A
 * response is either started from a survey id, title and optional client, user and work id, or
 * rebuilt from a stored string. Chainable methods then add GPS and duration data to that one
 * object. addImageProps must run only after a response stack is set, because it rewrites that
 * array's picture and signature entries in place.
 */
package info.obvobex.formslib.models

import android.content.Context
import android.location.Location
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class FormResponseJson {
	companion object {
		const val SURVEY_ID = "id"
		const val SURVEY_TITLE = "title"
		const val CLIENT = "client"
		const val USER = "user"
		const val WORK_ID = "work_id"
		const val DURATION = "duration"
		const val TIMESTAMP = "timestamp"
		const val LOCATION = "location"
		const val LATITUDE = "latitude"
		const val LONGITUDE = "longitude"
		const val ACCURACY = "accuracy"
		const val GPS_EPOCH = "gps_epoch"
		const val RESPONSE_STACK = "responseStack"

		/**
		 * Id and title come from the arguments, not from the string. A missing timestamp or
		 * duration throws JSONException. Client, user and work id fall back to empty strings
		 * through optString, so their keys are always written.
		 */
		fun fromStringResponses(responsesStr: String, surveyId: Long, surveyTitle: String): FormResponseJson{
			val json = JSONObject(responsesStr)
			val client = json.optString(CLIENT)
			val user = json.optString(USER)
			val timeStamp = json.getLong(TIMESTAMP)
			val work_id = json.optString(WORK_ID)
			val duration = json.getLong(DURATION)
			val response = FormResponseJson(surveyId, surveyTitle, client, user, work_id, timeStamp)
				.addDuration(duration)
			val locationJson = json.optJSONObject(LOCATION)
			if (locationJson!=null){
				response.addGpsJson(locationJson)
			}
			val responseStack = json.optJSONArray(RESPONSE_STACK)
			if (responseStack !=null){
				response.setResponseStack(responseStack)
			}


			return response
		}

	}

	/**
	 * Every add and set method changes this object, so chained calls all act on the same response.
	 */
	val json: JSONObject

	constructor(json: JSONObject) {
		this.json = json
	}

	/**
	 * Duration starts at 0 so that addDuration can add to it. A null client, user or work id
	 * leaves its key out.
	 */
	constructor(surveyId: Long, surveyTitle: String, client: String?, user: String?, workId: String?, timestamp: Long = System.currentTimeMillis()) {
		json = JSONObject()
		json.put(SURVEY_ID, surveyId).put(SURVEY_TITLE, surveyTitle)
		json.put(DURATION, 0).put(TIMESTAMP, timestamp)
		addClient(client)
		addUser(user)
		addWorkId(workId)

	}

	fun addClient(client: String?): FormResponseJson {
		if (client != null)
			json.put(CLIENT, client)
		return this
	}

	fun addUser(user: String?): FormResponseJson {
		if (user != null)
			json.put(USER, user)
		return this
	}

	fun addGps(location: Location?): FormResponseJson {
		if (location != null) {
			val gpsJson = JSONObject().put(LATITUDE, location.latitude)
				.put(LONGITUDE, location.longitude)
				.put(ACCURACY, location.accuracy)
				.put(GPS_EPOCH, location.time / 1000)
			json.put(LOCATION, gpsJson)
		}
		return this
	}

	fun addWorkId(workId: String?): FormResponseJson {
		if (workId != null)
			json.put(WORK_ID, workId)
		return this
	}

	private fun addGpsJson(gpsData:JSONObject){
		json.put(LOCATION, gpsData)
	}

	fun addDuration(duration: Long): FormResponseJson {
		// Adds to the stored value. With the constructor's 0, a call with 30 stores 30 and a
		// second call with 15 stores 45.
		if (!json.isNull(DURATION)) {
			val currentDuration = json.getLong(DURATION)
			json.put(DURATION, (currentDuration + duration))
		} else {
			json.put(DURATION, duration)
		}
		return this
	}

	override fun toString() = "$json"

	fun getTimestamp(): Long {
		// Falls back to the current time when the key is missing or not numeric.
		return json.optLong(TIMESTAMP,System.currentTimeMillis())
	}

	fun setResponseStack(jsonArray: JSONArray){
		json.put(RESPONSE_STACK, jsonArray)
	}

	/**
	 * Throws JSONException if no response stack is set or if an entry lacks type, response or
	 * responseDisplay.
	 */
	fun addImageProps(context: Context): FormResponseJson{
		val responseStack = json.getJSONArray(RESPONSE_STACK)
		val length = responseStack.length()
		for (i in 0 until length){
			val questionObject = responseStack.getJSONObject(i)

			val type = questionObject.getString("type")
			if (type == "signature" || type == "takepicture"){
				var responseDisplay = questionObject.getString("responseDisplay")
				var response = questionObject.getString("response")
				if (response.isNotEmpty() && response != "null") {
					// only for not empty fields
					val fileList = responseDisplay.split(",")
					val itemsJson = StringBuilder()
					itemsJson.append("[")
					for ((index, value) in fileList.withIndex()) {
						val file = File(value)
						// The authority must match this package's declared FileProvider.
						val fileUri = FileProvider.getUriForFile(
							context,
							context.packageName + ".fileprovider",
							file
						)
						val imgProps = ImageProps(fileUri.toString(), value)
						if (index > 0)
							itemsJson.append(",")
						itemsJson.append(imgProps.toJson())
					}
					itemsJson.append("]")
					questionObject.put("response", response)
					questionObject.put("responseDisplay", itemsJson)
					responseStack.put(i, questionObject)
				}
			}
		}
		return this
	}

}
