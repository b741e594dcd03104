/*
 * Builds ComposedPictureResponse entries by pairing server picture locators (id, question,
 * repetition, index) with the photo URI and path stored in question responses.
 * mapOfPictureRespondLocators turns a JSON array into a map keyed by question id.
 * mapPhotoInfoToPictureResponse passes that map, with the picture-type responses, to
 * fillPictureResponseLocators. That method chooses the locator for each photo in one of three
 * ways: by repetition for vehicle_damage, by index when a question has several locators, or the
 * sole locator otherwise. One lazily created Gson is shared by the JSON helpers, and
 * hasGpsQuestion separately searches the question tree for GPS questions.
 */
package info.obvobex.formslib.utils

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import info.obvobex.formslib.data.ComposedPictureResponse
import info.obvobex.formslib.models.FormDef
import info.obvobex.formslib.models.ImageProps
import info.obvobex.formslib.models.PhotoQuestionInfo
import info.obvobex.formslib.models.PictureResponse
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.models.QuestionResponseItem

import org.json.JSONArray
import org.json.JSONObject

class FormUtils {
    companion object {
        /**
         * Created on first use and reused by parseImagePropsList and parsePhotoInfoMap, so parsing
         * never builds a new Gson per call.
         */
        private val gson by lazy { Gson() }
        /**
         * A null array gives an empty map; locators sharing a question_id are grouped in array
         * order, and a non-object element makes getJSONObject throw.
         */
        fun mapOfPictureRespondLocators(json: JSONArray?): Map<Long, List<PictureResponse>> {
            val parsedResponses: MutableList<PictureResponse> = mutableListOf()
            if (json != null) {
                json.let { jasonSafe ->
                    for (i in 0 until jasonSafe.length()) {
                        parseSinglePictureResponse(jasonSafe.getJSONObject(i))?.let {
                            parsedResponses.add(it)
                        }
                    }
                }
            }
            return parsedResponses.groupBy { it.question_id }
        }

        /**
         * id and question_id are required, because getLong throws when either is missing, while
         * repetition and index fall back to 0 through optInt.
         */
        fun parseSinglePictureResponse(json: JSONObject?): PictureResponse? {
            json?.let {
                return PictureResponse(
                    id = it.getLong("id"),
                    question_id = it.getLong("question_id"),
                    repetition = json.optInt("repetition"),
                    index = json.optInt("index"),
                )
            }

            return null
        }

        /**
         * Returns false when the form has no question list, otherwise true as soon as any
         * top-level question or nested sub-question is GPS.
         */
        fun hasGpsQuestion(form: FormDef): Boolean {
            form.questions?.let { questions ->
                return questions.any { it.isGpsQuestion() }
            }

            return false
        }

        private fun QuestionDef.isGpsQuestion(): Boolean {
            // The question itself is a GPS question.
            if (type == "gps") {
                return true
            }

            // Sub-questions are only searched when subQuestionCount is positive, so a count of 0
            // hides any sub-questions in the options; the recursion follows nesting to any depth.
            if (this.subQuestionCount > 0) {
                val subQuestionsDef = questionOptions.orEmpty().flatMap {
                    it.subQuestions.orEmpty()
                }
                return subQuestionsDef.any { it.isGpsQuestion() }
            }

            return false
        }

        // Pairs each photo with the locator of the same question and repetition.
        private fun fillLocators(
            uriItems: List<PhotoQuestionInfo>,
            pictureResponses: List<PictureResponse>,
        ): List<ComposedPictureResponse> {
            // associateBy keeps the last locator for a duplicate (question_id, repetition) key,
            // and mapNotNull drops photos whose key has no locator.
            val locatorsByQuestion: Map<Pair<Long, Int>, PictureResponse> =
                pictureResponses.associateBy { it.question_id to it.repetition }
            return uriItems.mapNotNull { photoInfo: PhotoQuestionInfo ->
                locatorsByQuestion[photoInfo.id to photoInfo.repetition]?.let { pictureLocator: PictureResponse ->
                    ComposedPictureResponse(
                        pictureLocator.id,
                        pictureLocator.question_id,
                        photoInfo.uriStr,
                        photoInfo.path,
                        pictureLocator.repetition,
                    )
                }
            }
        }

        fun mapPhotoInfoToPictureResponse(
            responseStack: List<QuestionResponseItem>,
            pictureResponse: Map<Long, List<PictureResponse>>,
        ): List<ComposedPictureResponse> {
            // Only these three response types can yield pictures; every other type is filtered out
            // before locator matching.
            val pictureTypes: List<QuestionResponseItem> =
                responseStack.filter { it.type == "takepicture" || it.type == "signature" || it.type == "vehicle_damage" }
            return fillPictureResponseLocators(pictureTypes, pictureResponse)
        }

        /*
        * Combines each picture response item with its picture locators, adding one entry
        * per photo with its URI and path.
        * */
        @Suppress("NestedBlockDepth")
        fun fillPictureResponseLocators(
            uriItems: List<QuestionResponseItem>,
            pictureResponseLocatorMap: Map<Long, List<PictureResponse>>,
        ): List<ComposedPictureResponse> {
            // Entries are appended in uriItems order, and an item whose id has no locators, or an
            // empty list of them, adds nothing.
            val pictureResponseList: MutableList<ComposedPictureResponse> = mutableListOf()
            uriItems.forEach { responseItem: QuestionResponseItem ->
                (pictureResponseLocatorMap[responseItem.id] ?: listOf())
                    .takeIf { it.isNotEmpty() }?.let { singleQuestionResponseLocators: List<PictureResponse> ->

                        if (responseItem.type == "vehicle_damage") {
                            // For vehicle_damage, return@let leaves the outer let, so the
                            // responseDisplay handling below is skipped; at most one entry is
                            // added, using the first ImageProps in photosInfo and the locator with
                            // the item's repetition.
                            return@let responseItem.photosInfo.takeIf { it.isNotEmpty() }?.let { responseString: String ->
                                val urlPath: ImageProps? = parseImagePropsList(responseString).firstOrNull()
                                val pictureLocator: PictureResponse? = singleQuestionResponseLocators.find {
                                    responseItem.repetition == it.repetition
                                }

                                if (urlPath != null && pictureLocator != null) {
                                    pictureResponseList.add(
                                        ComposedPictureResponse(
                                            pictureLocator.id,
                                            pictureLocator.question_id,
                                            urlPath.uri,
                                            urlPath.path,
                                            pictureLocator.repetition,
                                        ),
                                    )
                                }
                            } ?: Unit
                        }

                        // Other picture types read their image list from responseDisplay, which is
                        // parsed as an ImageProps JSON array.
                        responseItem.responseDisplay.takeIf { it.isNotEmpty() }?.let { responseString: String ->
                            if (singleQuestionResponseLocators.size > 1) {
                                // With several locators, each key of the response map is a numeric
                                // string k that selects extractedPaths[k] and the locator whose
                                // index is k. For example, keys "0" and "1" with locators of index
                                // 0 and 1 give two entries. A non-numeric key makes toInt throw.
                                parsePhotoInfoMap(gson, responseItem.response).let { photoInfoMap: Map<String, PhotoInfo> ->
                                    val extractedPaths: List<ImageProps> = parseImagePropsList(responseString)

                                    photoInfoMap.forEach { (responseId: String, _: PhotoInfo) ->
                                        val responseIdIdx: Int = responseId.toInt()
                                        val urlPathIdx: ImageProps? = extractedPaths.getOrNull(responseIdIdx)
                                        val pictureLocatorIdx: PictureResponse? = singleQuestionResponseLocators.find {
                                            responseIdIdx == it.index
                                        }

                                        // A key with no image at that position, or no locator of
                                        // that index, is skipped without an entry.
                                        if (urlPathIdx != null && pictureLocatorIdx != null) {
                                            pictureResponseList.add(
                                                ComposedPictureResponse(
                                                    pictureLocatorIdx.id,
                                                    pictureLocatorIdx.question_id,
                                                    urlPathIdx.uri,
                                                    urlPathIdx.path,
                                                    pictureLocatorIdx.repetition,
                                                ),
                                            )
                                        }
                                    }
                                }
                            } else {
                                // first() is safe here because takeIf above rejected an empty
                                // locator list; only the first parsed image is used.
                                singleQuestionResponseLocators.first().also { pictureResponseLocator: PictureResponse ->
                                    try {
                                        val path: ImageProps? = parseImagePropsList(responseString).firstOrNull()
                                        if (path != null) {
                                            pictureResponseList.add(
                                                ComposedPictureResponse(
                                                    pictureResponseLocator.id,
                                                    pictureResponseLocator.question_id,
                                                    path.uri,
                                                    path.path,
                                                    pictureResponseLocator.repetition,
                                                ),
                                            )
                                        }
                                    } catch (e: JsonParseException) {
                                        // If parsing throws JsonParseException, the raw
                                        // responseString becomes the URI with a null path. For
                                        // example, a locator (id 7, question 3, repetition 0)
                                        // gives (7, 3, responseString, null, 0).
                                        e.printStackTrace()
                                        pictureResponseList.add(
                                            ComposedPictureResponse(
                                                pictureResponseLocator.id,
                                                pictureResponseLocator.question_id,
                                                responseString,
                                                null,
                                                pictureResponseLocator.repetition,
                                            ),
                                        )
                                    }
                                }
                            }
                        }
                    }
            }
            return pictureResponseList
        }

        private fun parseImagePropsList(response: String?): List<ImageProps> {
            // A null response gives no images instead of reaching the parser.
            if (response == null) return listOf()

            return ImageProps.parseArray(gson, response)
        }

        private fun parsePhotoInfoMap(gson: Gson, response: String?): Map<String, PhotoInfo> {
            if (response == null) return mapOf()

            // The anonymous TypeToken subclass keeps the generic Map<String, PhotoInfo> type at
            // runtime, so Gson builds PhotoInfo values rather than untyped maps.
            val typeToken = object : TypeToken<Map<String, PhotoInfo>>() {}.type
            return gson.fromJson(response, typeToken)
        }
    }
}
