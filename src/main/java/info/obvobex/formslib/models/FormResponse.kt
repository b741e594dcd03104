/*
 * Holds one form submission: ids, title, location, answers and a timestamp that defaults to
 * construction time; SerializedName maps two fields to snake_case keys.
 */
package info.obvobex.formslib.models

import com.google.gson.annotations.SerializedName

class FormResponse (
    val id: Long,
    val title: String,
    val client: String?,
    val user: String?,
    @SerializedName("work_id")
    val workId: String?,
    val timestamp: Long = System.currentTimeMillis(),
    val location: LocationResponse,
    val responseStack: ArrayList<QuestionResponseItem>,

    @SerializedName("vehicle_id")
    val vehicleId: Long
)
