/*
 * VehicleDamagePage stores its answer as a JSON object that maps each vehicle side to an array of
 * damage objects. The review item gets that map through parseDamagesMap. getJsonResponses splits
 * it into one response per damage: it adds the side, moves the photos info into its own field and
 * numbers the repetitions across all sides. vehicleType goes to the fragment and is carried over
 * by clone.
 */
package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.models.QuestionResponse
import info.obvobex.formslib.ui.DamageInfo
import info.obvobex.formslib.ui.VehicleType
import info.obvobex.formslib.wizard.ui.VehicleDamageFragment
import info.obvobex.formslib.wizard.ui.parseDamagesMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class VehicleDamagePage(
    val callbacks: ModelCallbacks, val question: QuestionDef, private val vehicleType: VehicleType
) : Page(callbacks, question) {

    override fun clone(): Page {
        return VehicleDamagePage(callbacks, question, vehicleType)
    }

    override fun createFragment(): Fragment {
        return VehicleDamageFragment.create(key, vehicleType)
    }

    override fun getReviewItems(dest: ArrayList<ReviewItem>) {
        val vehicleDamageReviewItem = VehicleDamageReviewItem(index, title, key)
        vehicleDamageReviewItem.damagesMap = responseValue.parseDamagesMap()
        dest.add(vehicleDamageReviewItem)
    }

    // One response per damage, numbered across all vehicle sides
    @Throws(JSONException::class)
    override fun getJsonResponses(): JSONArray {
        val jsonArrayToReturn = JSONArray()
        try {
            // An empty or malformed value throws here, and the catch then returns an empty array.
            // A later failure, such as a damage without photos info, keeps the responses built so
            // far.
            val damagesMap = JSONObject(responseValue)
            val damagesMapKeys = damagesMap.keys()
            // Repetition counts across sides in the order keys() yields: two front damages and one
            // rear damage give 0, 1 and 2.
            var repetition = 0
            while (damagesMapKeys.hasNext()) {
                val side = damagesMapKeys.next()
                val sideArray = damagesMap.getJSONArray(side)
                val sideArrayLength = sideArray.length()
                // The do-while reads index 0 before it checks the bound, so empty sides must be
                // skipped here.
                if (sideArrayLength > 0) {
                    var i = 0
                    do {
                        val vehicleDamage = sideArray.getJSONObject(i)
                        // This changes only the object parsed just now, never the stored
                        // responseValue string.
                        vehicleDamage.put("side", side)
                        val photosInfo = vehicleDamage.getString(DamageInfo.PHOTOS_INFO_NAME)
                        // The photos info is removed from the value and display text and sent only
                        // through setPhotosInfo.
                        vehicleDamage.remove(DamageInfo.PHOTOS_INFO_NAME)
                        val jsonObjectFinal = vehicleDamage.toString()
                        val questionResponse = QuestionResponse(id)
                            .setResponseValue(jsonObjectFinal)
                            .setResponseDisplay(jsonObjectFinal)
                            .setDuration(time)
                            .setType(mQuestion.type)
                            .setRepetition(repetition)
                            .setPhotosInfo(photosInfo)

                        jsonArrayToReturn.put(questionResponse.toJsonObject())
                        repetition += 1
                    } while (++i < sideArrayLength)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return jsonArrayToReturn
    }

}
