package info.obvobex.formslib.models.ids

import com.google.gson.Gson
import java.util.Objects

/**
 * Holds the fields decoded from a PDF417 payload. Dates stay as "yyyy-MM-dd" text, and their
 * digits are not checked.
 */
class CRID(
    val id: String,
    val lastName1: String,
    val lastName2: String,
    val name: String,
    val gender: Char,
    val birthday: String,
    val expirationDate: String
) : PDF417ID() {

    /**
     * Method to return this object's data as JSON string
     * @return the data as a JSON string
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }

    /**
     * Method to return a short string with the identifier
     *
     * @return a short string with the identifier
     */
    fun shortString(): String {
        return "$id: $lastName1, $lastName2, $name"
    }

    override fun equals(other: Any?): Boolean {
        return other != null &&
                other is CRID &&
                id == other.id &&
                lastName1 == other.lastName1 &&
                lastName2 == other.lastName2 &&
                name == other.name &&
                gender == other.gender &&
                birthday == other.birthday &&
                expirationDate == other.expirationDate
    }

    override fun hashCode(): Int {
        return Objects.hash(id, lastName1, lastName2, name, gender, birthday, expirationDate)
    }

    companion object {
        /**
         * Byte array containing the keys to decrypt the data
         */
        private val keysArray = byteArrayOf(
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00
        )

        /**
         * Method to parse the CRID from an encoded and encrypted byte array
         * @param raw The encoded and encrypted byte array taken from the PDF417 of the CRID
         * @return The parsed CRID object
         */
        fun parse(raw: ByteArray): CRID? {
            // Every raw byte yields one char, so offsets into this string match offsets into the
            // input.
            var decrypted = ""

            var idx = 0
            // The key repeats. Byte i is combined with key byte i modulo keysArray.size.
            for (i in raw.indices) {
                // Byte.toInt() sign-extends, so a negative result becomes a char outside the ASCII
                // range. The regex below then turns that char into a space.
                val byte = (raw[i].toInt() xor keysArray[idx].toInt()).toChar()
                var finalChar = byte

                // Anything that is not a letter or digit becomes a space. This lets trim() strip
                // the padding from fixed-width fields.
                if (!byte.toString().matches(Regex("^[a-zA-Z0-9]*$"))) {
                    finalChar = ' '
                }

                decrypted += finalChar

                idx = (idx + 1) % keysArray.size
            }

            return try {
                // The layout is fixed-width. It holds id 0-9, lastName1 9-35, lastName2 35-61,
                // name 61-91, gender 91, birth date 92-100 and expiration date 100-108.
                val id = decrypted.substring(0, 9).trim()
                val lastName1 = decrypted.substring(9, 35).trim()
                val lastName2 = decrypted.substring(35, 61).trim()
                val name = decrypted.substring(61, 91).trim()
                val gender = decrypted[91]
                // Eight chars such as "19900131" become "1990-01-31".
                val birthDay =
                    "${decrypted.substring(92, 96)}-" +
                            "${decrypted.substring(96, 98)}-" +
                            decrypted.substring(98, 100)
                val expirationDate =
                    "${decrypted.substring(100, 104)}-" +
                            "${decrypted.substring(104, 106)}-" +
                            decrypted.substring(106, 108)
                CRID(
                    id,
                    lastName1,
                    lastName2,
                    name,
                    gender,
                    birthDay,
                    expirationDate
                )
            } catch (e: Exception) {
                // Input shorter than 108 bytes throws on a substring or index, and parsing returns
                // null.
                e.printStackTrace()
                null
            }
        }
    }
}
