/*
 * Gson adapter for nullable Long fields that the server may send as a JSON number, a quoted string
 * or null. It reads all three forms into Long? and writes null or a plain number.
 */
package info.obvobex.apirepository.model

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class EmptyStringToLongTypeAdapter : TypeAdapter<Long?>() {
    override fun write(jsonWriter: JsonWriter, value: Long?) {
        if (value == null) jsonWriter.nullValue() else jsonWriter.value(value)
    }

    override fun read(jsonReader: JsonReader): Long? {
        val token = jsonReader.peek()
        return when (token) {
            JsonToken.NULL -> null
            // Strings that do not parse as a whole Long become null instead of an error. For
            // example "42" gives 42, while "" or "12a" give null.
            JsonToken.STRING -> jsonReader.nextString().toLongOrNull()
            JsonToken.NUMBER -> jsonReader.nextLong()
            else -> throw IllegalStateException("Unexpected token: $token")
        }
    }
}
