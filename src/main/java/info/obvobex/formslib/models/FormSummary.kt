/*
 * Turns a server reply that lists forms into FormSummary objects. fromJsonSummarized checks the
 * reply's success flag and data array, then generateFormsSummarized walks that array. Gson maps
 * each element onto the fields, and the element's raw text is kept in json. A JSONException is
 * printed and gives an empty list or a skipped entry.
 */
package info.obvobex.formslib.models

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FormSummary(
	@SerializedName("id")
	val serverID: Long,
	val title: String,
	val description: String?,
	val checksum: String?,
	var json:String,
	@SerializedName("form_type")
	val formType: Int = 0){

	var deactivated: Int = 0

	@SerializedName("poi_group_ids")
	var poiGroupIds: ArrayList<Long>? = null

	@SerializedName("poi_ids")
	var poiIds: ArrayList<Long>? = null

	companion object{
		/**
		 * A false success flag, a null data field or a parse error each give an empty list, never
		 * null.
		 */
		fun fromJsonSummarized(jsonStr: String): ArrayList<FormSummary>{
			try {
				val jsonObject = JSONObject(jsonStr)
				val success = jsonObject.optBoolean("success")
				if (success && !jsonObject.isNull("data")){
					val arr = jsonObject.getJSONArray("data")
					return generateFormsSummarized(arr)
				}else{
					val errorMsg = jsonObject.optString("errorMsg", "")
					if (!errorMsg.contains("auth error")) {
						return ArrayList()
					}
				}
			} catch (e: JSONException) {
				e.printStackTrace()
			}
			return ArrayList()
		}

		/**
		 * One JSONException drops the whole list. Elements without questions are skipped, so the
		 * result can be shorter than the input.
		 */
		fun generateFormsSummarized(array: JSONArray): ArrayList<FormSummary> {
			try {
				val surveys = ArrayList<FormSummary>(array.length())
				val surveysJson = ArrayList<String>(array.length())
				for (i in 0 until array.length()) {
					val obj = array.getJSONObject(i)
					val surveySummary = generateFormSummarized(obj.toString())
					if (surveySummary != null) {
						surveys.add(surveySummary)
						surveysJson.add(obj.toString())
					}
				}
				return surveys
			} catch (e: JSONException) {
				e.printStackTrace()
			}
			return ArrayList()
		}

		/**
		 * Only objects with non-null questions are mapped. After Gson fills the fields, json is
		 * overwritten with the element's original text.
		 */
		private fun generateFormSummarized(surveyJsonStr: String): FormSummary? {
			try {
				val json = JSONObject(surveyJsonStr)
				if (!json.isNull("questions")) {
					val builder = Gson()
					val summary = builder.fromJson(json.toString(), FormSummary::class.java)
					summary.json = surveyJsonStr
					return summary
				}
			} catch (e: JSONException) {
				e.printStackTrace()
			}
			return null
		}
	}
}
