package info.obvobex.formslib.models.ids

import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

class SVID(id: String) : OcrID(id) {

    /**
     * This field returns the holder's birth date, generated from the OCR scan, if any, null otherwise
     * @return the holder's birth date, if any, null otherwise
     */
    var birthDate: Date? = null

    /**
     * This field returns the holder's gender, generated from the OCR scan, if any, null otherwise
     * @return the holder's gender if any, null otherwise
     */
    var gender: Char? = null

    /**
     * This field returns the holder's expiration date, generated from the OCR scan, if any, null otherwise
     * @return the holder's expiration date if any, null otherwise
     */
    var expirationDate: Date? = null

    /**
     * This field returns the holder's names, generated from the OCR scan, if any, null otherwise
     * @return the holder's names if any, null otherwise
     */
    var names: String? = null

    override fun getResponseDisplay(): String {
        return this.getId()
    }

    override fun getResponseValue(): String {
        return Gson().toJson(this)
    }

    companion object {
        /**
         * The regex to match and extract SV ID info from the response string
         */
        val matcherPattern: Pattern =
            Pattern.compile("IDSLV[O|0]?(\\d+)<<?(\\d+).*\n(\\d{6}).([MF])(\\d{6}).*\n([a-zA-Z]+)<?([a-zA-Z]+)<?<?([a-zA-Z]+)<?([a-zA-Z]*)")

        private val dateFormat = SimpleDateFormat("yyMMdd", Locale.US)


        /**
         * Method to parse the SV ID from a scanned ID document string
         * @param text the response from the OCR scan
         * @return the parsed SVID object, if the data was available from the response string, null otherwise
         */
        fun parse(text: String?): SVID? {
            if (text != null) {
                val idInfo = matcherPattern.matcher(text)
                if (idInfo.find()) {
                    // The ID is group 1 plus only the first digit of group 2.
                    var id = idInfo.group(1) + idInfo.group(2).substring(0, 1)

                    // Only one leading zero is ever added. For example, "1234567" and "89" give
                    // "12345678", which becomes "012345678". Shorter results stay under 9 chars.
                    if (id.length < 9) id = "0$id"

                    val svid = SVID(id)

                    if (idInfo.groupCount() > 3) {
                        //Birth Date
                        svid.birthDate = dateFormat.parse(idInfo.group(3))
                    }

                    if (idInfo.groupCount() > 4) svid.gender = idInfo.group(4).first()
                    if (idInfo.groupCount() > 5) svid.expirationDate =
                        dateFormat.parse(idInfo.group(5))

                    // Names are built as "g6 g7, g8 g9". For example, "AAA BBB, CCC DDD". An empty
                    // group 9 leaves a trailing space.
                    val names = StringBuilder()
                    if (idInfo.groupCount() > 6) names.append(idInfo.group(6))
                    if (idInfo.groupCount() > 7) names.apply {
                        append(" ")
                        append(idInfo.group(7))
                    }
                    if (names.isNotEmpty()) names.append(", ")
                    if (idInfo.groupCount() > 8) names.append(idInfo.group(8))
                    if (idInfo.groupCount() > 8) names.apply {
                        append(" ")
                        append(idInfo.group(9))
                    }

                    if (names.isNotEmpty()) svid.names = names.toString()

                    return svid
                }
            }
            return null
        }
    }
}
