package info.obvobex.lib.jobs.db

import androidx.room.TypeConverter

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import info.obvobex.formslib.models.QuestionDef

class FormIdsConverter {
    @TypeConverter
    fun stringToFormIdsList(value: String?): List<Long> {
        // Splits on commas with any surrounding spaces, so the ", " that joinToString writes reads
        // back cleanly. Empty pieces are dropped, so "" (and a NULL column) gives an empty list.
        return (value ?: "").split(Regex("\\s*,\\s*"))
            .filter { it.isNotEmpty() }
            .map { it.toLong() }
    }

    @TypeConverter
    fun formIdsListToString(formIds: List<Long>?): String {
        // Null is stored as "", which reads back as an empty list rather than null.
        return formIds?.joinToString() ?: ""
    }

    @TypeConverter
    fun stringToQuestionDefArray(value: String): List<QuestionDef> {
        return Gson().fromJson(
            value,
            object : TypeToken<List<QuestionDef>>() {}.type
        )
    }

    @TypeConverter
    fun questionDefListToString(questions: List<QuestionDef>): String {
        return Gson().toJson(questions)
    }

}
