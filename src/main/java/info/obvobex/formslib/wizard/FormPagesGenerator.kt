/*
 * Builds a tree of wizard pages from a form definition, pre-filling answers restored from a saved
 * JSON string and turning the answers back into JSON. The constructor parses the saved string into
 * a sparse array keyed by question id, then calls startRootPageList. generatePage maps each
 * question type string to a Page subclass and recurses through generatePageList for picker options
 * and the checkbox "other" sub-questions, giving a nested PageList. Types it doesn't know give
 * null and are left out of the list.
 */
package info.obvobex.formslib.wizard

import android.content.Context
import android.util.Log

import androidx.collection.SparseArrayCompat

import info.obvobex.formslib.models.FormDef
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.models.QuestionResponse
import info.obvobex.formslib.ui.VehicleType
import info.obvobex.formslib.wizard.model.AbstractWizardModel
import info.obvobex.formslib.wizard.model.BranchPage
import info.obvobex.formslib.wizard.model.DatePage
import info.obvobex.formslib.wizard.model.DateTimePage
import info.obvobex.formslib.wizard.model.GeoPage
import info.obvobex.formslib.wizard.model.IdScanPage
import info.obvobex.formslib.wizard.model.ImagePage
import info.obvobex.formslib.wizard.model.MoneyPage
import info.obvobex.formslib.wizard.model.MultipleFixedChoicePage
import info.obvobex.formslib.wizard.model.NumberPage
import info.obvobex.formslib.wizard.model.Page
import info.obvobex.formslib.wizard.model.PageList
import info.obvobex.formslib.wizard.model.QRScanPage
import info.obvobex.formslib.wizard.model.RatingPage
import info.obvobex.formslib.wizard.model.SendToContactPage
import info.obvobex.formslib.wizard.model.SignaturePage
import info.obvobex.formslib.wizard.model.SingleFixedChoicePage
import info.obvobex.formslib.wizard.model.SingleTextFieldPage
import info.obvobex.formslib.wizard.model.TimeOfDayPage
import info.obvobex.formslib.wizard.model.TimePage
import info.obvobex.formslib.wizard.model.VehicleDamagePage

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FormPagesGenerator(val context: Context, private val survey: FormDef, responsesStr: String?,
                         private val vehicleType: VehicleType?, private val externalPhone: ExternalPhone?)
    : AbstractWizardModel() {

    /**
     * Declared above the init block, so it is created before init copies saved answers into it;
     * generatePage reads it through addResponseToPage.
     */
    private val responses = SparseArrayCompat<QuestionResponse>()

    init {

        // This local shadows the field; its entries are copied one by one into this.responses, and
        // a null result leaves the field empty.
        val responses = getResponsesHash(responsesStr)
        responses?.let {
            var i = 0
            val size = it.size()
            while (i < size) {
                this.responses.put(it.keyAt(i), it.valueAt(i))
                i++
            }
        }
        // Runs only after the saved answers are copied in, since generatePage looks them up while
        // building pages.
        startRootPageList()
    }

    /**
     * Returns null for a null string or malformed JSON, and an empty array when "responseStack" is
     * missing or null. Items whose "response" is null are skipped. For example,
     * {"responseStack":[{"id":3,"response":"a","responseDisplay":"A","duration":12}]} gives one
     * entry under key 3. A missing "responseDisplay" or "duration" in any item throws, and then
     * the whole result is null, not a partial array.
     */
    private fun getResponsesHash(responseString: String?): SparseArrayCompat<QuestionResponse>? {
        responseString?.let {
            val savedResponses = SparseArrayCompat<QuestionResponse>()

            try {
                val obj = JSONObject(responseString)
                if (!obj.isNull("responseStack")) {
                    val array = obj.getJSONArray("responseStack")
                    Log.d("HASHMAP", "array: $array")
                    var i = 0
                    val size = array.length()
                    while (i < size) {
                        val jsonObj = array.getJSONObject(i)
                        Log.d("HASHMAP", "item: $jsonObj")

                        if (!jsonObj.isNull("response")) {
                            val id = jsonObj.getInt("id")
                            val qr = QuestionResponse(jsonObj.getInt("id"))
                                    .setResponseValue(jsonObj.getString("response"))
                                    .setResponseDisplay(jsonObj.getString("responseDisplay"))
                                    .setDuration(jsonObj.getLong("duration"))

                            savedResponses.put(id, qr)
                        }
                        i++
                    }
                }
                return savedResponses
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        return null
    }

    /**
     * Wraps the root page list's answers with the form id and title under "responseStack", the
     * same shape getResponsesHash reads, so this string can be passed back in as responsesStr.
     */
    val jsonResponses: JSONObject
        get() {
            val `object` = JSONObject()
            val responseArray = mRootPageList.jsonResponses
            try {
                `object`.put("id", survey.id)
                `object`.put("title", survey.title)
                `object`.put("responseStack", responseArray)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return `object`
        }

    /**
     * Only the answer array, without the id and title wrapper.
     */
    val responseStack: JSONArray
        get() {
            return mRootPageList.jsonResponses
        }

    /**
     * Same wrapper as jsonResponses, but filled from the root page list's jsonResponsesToSend.
     */
    internal val jsonResponsesToSend: JSONObject
        get() {
            val `object` = JSONObject()
            val responseArray = mRootPageList.jsonResponsesToSend
            try {
                `object`.put("id", survey.id)
                `object`.put("title", survey.title)
                `object`.put("responseStack", responseArray)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return `object`
        }

    private fun generatePageList(arrayQuestions: ArrayList<QuestionDef>?): PageList {

        // Worked out once per list, so when nothing was restored, no page does a lookup.
        var hasResponses = false

        if (responses.size() > 0) {
            hasResponses = true
        }

        val pageList = PageList()
        if(arrayQuestions!=null) {
            // A null question list gives an empty PageList.
            for (questionDef in arrayQuestions) {
                val page = generatePage(questionDef, hasResponses)
                if (page != null) {
                    pageList.add(page)
                }
            }
        }
        return pageList
    }

    /**
     * Returns null for any type string not listed here; the caller then leaves the question out.
     */
    private fun generatePage(questionDef: QuestionDef, hasResponses: Boolean): Page? {
        var page: Page? = null

        when (questionDef.type) {
            "number-2" -> page =
                    NumberPage(this, questionDef)
            "textbox" -> page =
                    SingleTextFieldPage(this, questionDef)
            "picker" -> {
                val questionOptions = questionDef.questionOptions
                // A picker with options becomes a BranchPage that holds one sub-list per option,
                // keyed by the option's display and value and built recursively from its
                // sub-questions; a picker without options is a plain single choice.
                if (questionOptions != null && !questionOptions.isEmpty()) {
                    page = BranchPage(this, questionDef)
                    val options = questionDef.questionOptions
                    if (options != null) {
                        for (option in options) {
                            val pageList = PageList()
                            pageList.addAll(generatePageList(option.subQuestions))
                            page.addPages(option.display, option.value, pageList)
                        }
                    }

                } else
                    page = SingleFixedChoicePage(this, questionDef)
            }
            "rating" -> page = RatingPage(this, questionDef)
            "takepicture" -> page = ImagePage(this, questionDef)
            "send_to_contact" -> page = SendToContactPage(this, questionDef, externalPhone)
            "qr" -> page = QRScanPage(this, questionDef)
            "vehicle_damage" -> {
                // A null vehicle type falls back to CAR.
                val type = vehicleType ?: VehicleType.CAR
                page = VehicleDamagePage(this, questionDef, type)
            }
            "gps" -> {
                page = GeoPage(this, questionDef)
                val validation = questionDef.validation
                if (validation != null) {
                    // Sets a floor of 10 on the allowed GPS error: maxError 5 gives 10, 10 gives
                    // 10 and 25 gives 25. With no validation, none of the GPS settings are
                    // applied.
                    if (validation.maxError > 10)
                        page.setGpsError(validation.maxError)
                    else
                        page.setGpsError(10)

                    page.setPoisIds(validation.getPoiIds())
                    page.setPoiGroupsIds(validation.getPoiGroupIds())


                    val areas = validation.getLatLngBounds()
                    if (areas != null) {
                        page.setAreas(areas)
                    }
                }
            }
            "date" -> page = DatePage(this, questionDef)
            "dateTime", "datetime" -> page = DateTimePage(this, questionDef)
            "time" -> page = TimePage(this, questionDef)
            "timeOfDay" -> page = TimeOfDayPage(this, questionDef)
            "money" -> page = MoneyPage(this, questionDef)
            "signature" -> page = SignaturePage(this, questionDef)
            "checkbox" -> {
                page = MultipleFixedChoicePage(this, questionDef)
                val questionOptions = questionDef.questionOptions

                if (questionOptions != null && !questionOptions.isEmpty()) {
                    // Only the last option's sub-questions become the "others" branch;
                    // sub-questions on earlier options are not built.
                    val questionOption = questionOptions[questionOptions.size - 1]


                    val subquestions = questionOption.subQuestions
                    if (subquestions != null) {
                        page.addOthersOption(generatePageList(subquestions))
                    }
                } else
                    // Nothing to tick: optional, whatever the question says (required is set below)
                    questionDef.required = false
            }
            "id_scan" -> page = IdScanPage(this, questionDef)
        }


        if (page != null) {
            // Required and index are set for every type, after the type-specific setup, so the
            // required = false forced for an empty checkbox takes effect here.
            page.setRequired(questionDef.required).setIndex(questionDef.index)
            if (hasResponses) {
                addResponseToPage(page, questionDef)
            }
        }

        return page
    }

    override fun onNewRootPageList(): PageList {
        return generatePageList(survey.questions)
    }


    private fun addResponseToPage(page: Page, questionDef: QuestionDef) {
        // A question with no saved answer under its id is left unanswered; saved answers whose id
        // matches no question are never used.
        val qr = responses.get(questionDef.id)
        if (qr != null) {
            page.setResponse(qr.responseDisplay, qr.response)
            page.addTime(qr.duration)
        }
    }
}
