/*
 * Parses form definitions from a JSON response and moves them between Android components as
 * Parcels. fromJson unwraps the success/data envelope, and generateForms builds one FormDef per
 * array entry. generateForm lets Gson fill the flat fields, then swaps in a question tree that
 * generateQuestions builds by hand, recursing into option and loop sub-questions. Questions in one
 * form get running indices from the shared questionsIndex counter, which generateForm resets.
 * writeToParcel and createFromParcel must agree field for field, including the presence flag
 * written before each nullable list.
 */
package info.obvobex.formslib.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FormDef(
    var id: Long,
    var title: String,
    val notes: String?,
    var checksum: String? = "",
    var questions: ArrayList<QuestionDef>? = null,

    @SerializedName("poi_ids")
    var poiIds: ArrayList<Long>? = ArrayList(),

    @SerializedName("poi_group_ids")
    var poiGroupIds: ArrayList<Long>? = ArrayList()
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FormDef> = object : Parcelable.Creator<FormDef> {
            // Reads fields in the order writeToParcel writes them; each list starts with a
            // presence flag (0 means null) and then a size, so an empty list comes back empty
            // rather than null.
            override fun createFromParcel(parcel: Parcel): FormDef {
                val id = parcel.readLong()
                val title = parcel.readString()!!
                val notes = parcel.readString()

                val checksum = parcel.readString()
                var questions: ArrayList<QuestionDef>? = null
                if (parcel.readInt() != 0){
                    val size = parcel.readInt()
                    questions = ArrayList()
                    for (i in 0 until size) {
                        // Each question reads its own fields from the same Parcel, so
                        // QuestionDef's read order must match its writeToParcel.
                        val q = QuestionDef.CREATOR.createFromParcel(parcel)
                        questions.add(q)
                    }
                }
                var poiIds: ArrayList<Long>? = null
                if (parcel.readInt() != 0){
                    val size = parcel.readInt()
                    poiIds = ArrayList()
                    for (i in 0 until size) {
                        poiIds.add(parcel.readLong())
                    }
                }
                var poiGroupIds: ArrayList<Long>? = null
                if (parcel.readInt() != 0){
                    val size = parcel.readInt()
                    poiGroupIds = ArrayList()
                    for (i in 0 until size) {
                        poiGroupIds.add(parcel.readLong())
                    }
                }
                return FormDef(id, title, notes, checksum, questions, poiIds, poiGroupIds )
            }

            override fun newArray(size: Int): Array<FormDef?> {
                return arrayOfNulls(size)
            }
        }
        /**
         * Running question index for the form being parsed; it lives in the companion so that
         * nested generateQuestions calls share it.
         */
        private var questionsIndex = 0
        /**
         * Returns forms only when 'success' is true and 'data' is present and not null; optBoolean
         * treats a missing 'success' as false. Every other case, including malformed JSON, yields
         * null. Example: {'success':true,'data':[...]} gives a list, and
         * {'success':false,'errorMsg':'...'} gives null.
         */
        fun fromJson(result: String): ArrayList<FormDef>? {
            try {
                val json = JSONObject(result)
                if (json.optBoolean("success") && !json.isNull("data")){
                    val jsonArray = json.getJSONArray("data")
                    return generateForms(jsonArray)
                } else if (!json.isNull("errorMsg")){
                    val msg = json.getString("errorMsg")
                    msg.contains("auth error")
                }

            } catch (e: JSONException) {
                e.printStackTrace()
                return null
            }

            return null
        }
        /**
         * Entries for which generateForm returns null, such as forms without questions, are
         * dropped, so the result can be shorter than the array; an element that is not a JSON
         * object makes the whole call return null.
         */
        private fun generateForms(array: JSONArray): ArrayList<FormDef>? {

            try {
                val forms = ArrayList<FormDef>(array.length())
                val ids = ArrayList<String>(array.length())
                for (i in 0 until array.length()) {
                    val json = array.getJSONObject(i)
                    val form = generateForm(json.toString())
                    if (form != null) {
                        forms.add(form)
                        ids.add(json.toString())
                    }
                }

                return forms

            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return null
        }
        /**
         * Returns null when 'questions' is absent or JSON null, or when the string is not valid
         * JSON.
         */
        fun generateForm(surveyJsonStr: String): FormDef? {

            try {

                val formJSONObject = JSONObject(surveyJsonStr)
                if (!formJSONObject.isNull("questions")) {

                    // Reset so indices start at 0 for each form instead of continuing from the
                    // previous one.
                    questionsIndex = 0

                    val gson = Gson()

                    val questionArray = formJSONObject.getJSONArray("questions")
                    val questions = generateQuestions(questionArray)

                    // Gson maps the remaining keys, including poi_ids and poi_group_ids through
                    // SerializedName; its questions are then replaced by the indexed tree built
                    // above.
                    val form = gson.fromJson(
                        formJSONObject.toString(),
                        FormDef::class.java
                    )
                    form.addQuestions(questions)

                    return form

                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return null
        }
        /**
         * Builds questions in array order and recurses for option and loop sub-questions. Each
         * question takes its index before its children are parsed, so numbering is depth-first.
         * Example: question A gets 0, its option's two sub-questions get 1 and 2, and the next
         * top-level question gets 3.
         */
        fun generateQuestions(questionArray: JSONArray): ArrayList<QuestionDef> {
            val questions = ArrayList<QuestionDef>(questionArray.length())
            val gson = Gson()
            for (j in 0 until questionArray.length()) {
                // The try wraps each element, so one malformed question is skipped while the rest
                // of the array is still parsed.
                try {
                    val questionObject = questionArray.getJSONObject(j)
                    val question = gson.fromJson(
                        questionObject.toString(),
                        QuestionDef::class.java
                    )

                    // Taken before any nested parsing, so if a later step for this question
                    // throws, the number is still used up and the next question skips it.
                    question.index = questionsIndex++

                    if (!questionObject.isNull("options")) {
                        val optionsArray = questionObject.getJSONArray("options")
                        question.questionOptions = ArrayList(optionsArray.length())
                        for (k in 0 until optionsArray.length()) {
                            val optionObject = optionsArray.getJSONObject(k)
                            val option = gson.fromJson(
                                optionObject.toString(),
                                QuestionOption::class.java
                            )

                            if (!optionObject.isNull("questions")) {
                                val optionQuestionsArray = optionObject.getJSONArray("questions")
                                option.subQuestions = generateQuestions(optionQuestionsArray)
                            }

                            question.questionOptions?.add(option)
                        }
                    }

                    if (!questionObject.isNull("loop")) {
                        val loopObject = questionObject.getJSONObject("loop")
                        // questionLoop is created only here, when the loop has 'questions'.
                        if (!loopObject.isNull("questions")){
                            question.questionLoop = QuestionLoop()
                            question.questionLoop?.apply {
                                val loopQuestionsArray = loopObject.getJSONArray("questions")
                                subQuestions = generateQuestions(loopQuestionsArray)
                            }

                        }
                        // The safe calls below take effect only if the branch above created
                        // questionLoop; with 'loop_options' alone, the options are not stored.
                        if (!loopObject.isNull("loop_options")) {
                            val optionsArray = loopObject.getJSONArray("loop_options")
                            question.questionLoop?.loopOptions = ArrayList(optionsArray.length())
                            (0 until optionsArray.length()).map { optionsArray.getJSONObject(it) }
                                .map { gson.fromJson(it.toString(), LoopOption::class.java) }.forEach {
                                    question.questionLoop?.loopOptions?.add(it)
                                }
                        }
                    }

                    if (!questionObject.isNull("validation")){
                        val validationObject = questionObject.getJSONObject("validation")
                        question.validation = gson.fromJson(
                            validationObject.toString(),
                            GPSValidation::class.java
                        )
                    }
                    questions.add(question)
                } catch (e: JSONException) {
                    // The failed question is printed and left out of the returned list.
                    e.printStackTrace()
                }

            }

            return questions
        }
    }
    fun addQuestions(questions: ArrayList<QuestionDef>) {
        this.questions = questions
    }

    override fun toString(): String {
        return "$id $title"
    }

    /**
     * Counts each top-level question once plus its subQuestionCount. Example: two questions with
     * subQuestionCount 0 and 3 give 1 + 0 + 1 + 3 = 5, and a null list gives 0.
     */
    fun getQuestionCount(): Int{
        var result = 0
        this.questions?.forEach {
            result++
            result += it.subQuestionCount
        }

        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes id, title, notes and checksum, then the three lists. Each list is written as flag 1,
     * its size and its elements, or as a single 0 when null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(this.id)
        parcel.writeString(this.title)
        parcel.writeString(this.notes)
        parcel.writeString(this.checksum)

        if (this.questions == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            this.questions?.apply {
                parcel.writeInt(this.size)
                this.forEach { it.writeToParcel(parcel, flags) }
            }
        }

        if (this.poiIds == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            this.poiIds?.apply {
                parcel.writeInt(this.size)
                this.forEach {
                    parcel.writeLong(it)
                }
            }
        }
        if (this.poiGroupIds == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            this.poiGroupIds?.apply {
                parcel.writeInt(this.size)
                this.forEach {
                    parcel.writeLong(it)
                }
            }
        }
    }
}
