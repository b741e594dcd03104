/*
 * Describes one form question: its type string, options, loop, validation and grid rows and
 * columns, with Gson names for the JSON keys. writeToParcel and the companion CREATOR must stay in
 * step. Each field is written in constructor order, nullable nested objects get a 0/1 presence int
 * before their own data, and lists add a size after that flag. Because a QuestionLoop carries
 * QuestionDef sub-questions, parcelling recurses through nested questions.
 */
package info.obvobex.formslib.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * visibilityCondition has no default, so every caller must pass it, even as null. subtype and the
 * two description fields default to an empty string rather than null.
 */
class QuestionDef(
        var id: Int = 0,
        var text: String? = null,
        var type: String = QUESTION_TYPE_TEXTBOX,
        var required: Boolean = false,
        var index: Int = 0,
        val config: QuestionConfig? = null,
        var subtype: String? = "",
        var descriptionTitle: String? = "",
        var descriptionBody: String? = "",
        var visibilityCondition: VisibilityCondition?,
        @SerializedName("options") var questionOptions: ArrayList<QuestionOption>? = null,
        var questionLoop: QuestionLoop? = null,
        var validation: GPSValidation? = null,
        @SerializedName("rows") var rows: ArrayList<QuestionRow>? = null,
        @SerializedName("columns") var columns: ArrayList<QuestionColumn>? = null
) : Parcelable {
    /**
     * Returns null when options are null; otherwise it returns each option's display value in list
     * order.
     */
    fun getOptionsStrings() : List<String>? {
        return questionOptions?.map { it.display }
    }

    /**
     * Recomputed on every access by adding up each option's subQuestionCount. Null or empty
     * options give 0.
     */
    val subQuestionCount: Int
        get() {
            var subQuestionCount = 0
            questionOptions?.forEach {
                subQuestionCount += it.subQuestionCount
            }
            return subQuestionCount
        }

    /**
     * For example, id 3, text "Age" and type "number-2" give [3,Age,number-2]. A null text shows
     * as null.
     */
    override fun toString(): String {
        return "[" + id + "," + text + "," + type + "]"
    }

    companion object {

        const val QUESTION_TYPE_TEXTBOX = "textbox"
        const val QUESTION_TYPE_NUMBER = "number-2"
        const val QUESTION_TYPE_DATE = "date"
        const val QUESTION_TYPE_DATETIME = "datetime"
        /**
         * Differs from QUESTION_TYPE_DATETIME only in letter case. Kotlin string equality is
         * case-sensitive, so the two are distinct values.
         */
        const val QUESTION_TYPE_DATETIME2 = "dateTime"
        const val QUESTION_TYPE_TIME = "time"
        const val QUESTION_TYPE_TIME_OF_DAY = "timeOfDay"
        const val QUESTION_TYPE_PICTURE = "takepicture"
        const val QUESTION_TYPE_SIGNATURE = "signature"
        const val QUESTION_TYPE_ID_SCAN = "id_scan"
        const val QUESTION_TYPE_QR = "qr"
        const val QUESTION_TYPE_DESCRIPTION = "description"
        const val QUESTION_TYPE_MONEY = "money"
        const val QUESTION_TYPE_CHECKBOX = "checkbox"
        const val QUESTION_TYPE_RATING = "rating"
        const val QUESTION_TYPE_GPS = "gps"
        const val QUESTION_TYPE_SEND_TO_CONTACT = "send_to_contact"
        const val QUESTION_TYPE_PICKER = "picker"
        const val QUESTION_TYPE_SCAN_DOCUMENT = "scan_doc"
        const val QUESTION_TYPE_VEHICLE_DAMAGE = "vehicle_damage"
        const val QUESTION_TYPE_GRID = "grid"

        const val ID_SCAN_SUBTYPE_GT_LICENSE = "gt_license"
        const val ID_SCAN_SUBTYPE_GT_ID = "gt_id"
        const val ID_SCAN_SUBTYPE_CR_ID = "cr_id"
        const val ID_SCAN_SUBTYPE_SV_ID = "sv_id"

        @JvmField
        val CREATOR = object : Parcelable.Creator<QuestionDef> {
            override fun createFromParcel(parcel: Parcel): QuestionDef {
                // Reads the fields in exactly the order writeToParcel writes them. type is forced
                // non-null with !!, so a null string at that position throws NullPointerException.
                // A list flagged 1 with size 0 comes back as an empty list, not null.
                return QuestionDef(
                        parcel.readInt(),
                        parcel.readString(),
                        parcel.readString()!!,
                        parcel.readInt() != 0,
                        parcel.readInt(),
                        if (parcel.readInt()==0) {null} else { QuestionConfig.CREATOR.createFromParcel(parcel) },
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        if (parcel.readInt()==0) {null} else { VisibilityCondition.CREATOR.createFromParcel(parcel) },
                        if (parcel.readInt()==0) {null} else {
                            // Only reached when the presence flag is non-zero. The size read here
                            // sets how many options are rebuilt and the list's initial capacity.
                            val length = parcel.readInt()
                            val options = ArrayList<QuestionOption>(length)
                            for (i in 0 until length) {
                                options.add(QuestionOption.CREATOR.createFromParcel(parcel))
                            }
                            options
                        },
                        if (parcel.readInt()==0) {null} else { QuestionLoop.CREATOR.createFromParcel(parcel) },
                        if (parcel.readInt()==0) {null} else { GPSValidation.CREATOR.createFromParcel(parcel) },
                        if (parcel.readInt()==0) {null} else {
                            // Rows follow the same flag, size, elements layout as options, after
                            // the loop and validation entries.
                            val length = parcel.readInt()
                            val rows = ArrayList<QuestionRow>(length)
                            for (i in 0 until length) {
                                rows.add(QuestionRow.CREATOR.createFromParcel(parcel))
                            }
                            rows
                        },
                        if (parcel.readInt()==0) {null} else {
                            val length = parcel.readInt()
                            val columns = ArrayList<QuestionColumn>(length)
                            for (i in 0 until length) {
                                columns.add(QuestionColumn.CREATOR.createFromParcel(parcel))
                            }
                            columns
                        })
            }

            override fun newArray(size: Int): Array<QuestionDef?> {
                return arrayOfNulls(size)
            }

        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Ints and strings are written directly, and required is written as 1 or 0. Each optional
     * object or list is written as 0 when null, or as 1 followed by its data. For example, a list
     * of two options writes 1, 2, then both options.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        out.writeString(text)
        out.writeString(type)
        out.writeInt(if (required) 1 else 0)
        out.writeInt(index)
        if (config==null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            config.writeToParcel(out, flags)
        }
        out.writeString(subtype)
        out.writeString(descriptionTitle)
        out.writeString(descriptionBody)
        if (visibilityCondition==null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // visibilityCondition is a mutable property, so the compiler cannot smart-cast it
            // after the null check and !! is needed. config needs none because it is a val.
            visibilityCondition!!.writeToParcel(out, flags)
        }
        // Copying the property into a local lets the null check smart-cast the list. The size and
        // the loop then use that one reference.
        val questionOptions = this.questionOptions
        if (questionOptions==null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(questionOptions.size)
            for (option in questionOptions) {
                option.writeToParcel(out, flags)
            }
        }
        if (questionLoop==null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            questionLoop!!.writeToParcel(out, flags)
        }
        if (validation==null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            validation!!.writeToParcel(out, flags)
        }
        val rows = this.rows
        if (rows==null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(rows.size)
            for (row in rows) {
                row.writeToParcel(out, flags)
            }
        }
        val columns = this.columns
        if (columns==null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(columns.size)
            for (column in columns) {
                column.writeToParcel(out, flags)
            }
        }
    }
}
