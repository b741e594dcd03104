package info.obvobex.formslib.models.ids

import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

class GTID(id: String) : OcrID(id) {
    /**
     * This field contains the marital status of the holder, if any, returns null otherwise
     * @return the marital status of the holder if any, null otherwise
     */
    var maritalStatus: Char? = null

    /**
     * This field returns the holder's birth date, generated from the OCR scan, if any, null otherwise
     * @return the holder's birth date if any, null otherwise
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
     * This field returns the holder's last name, generated from the OCR scan, if any, null otherwise
     * @return the holder's last name if any, null otherwise
     */
    var lastName: String? = null

    /**
     * This field returns the holder's first name, generated from the OCR scan, if any, null otherwise
     * @return the holder's first name if any, null otherwise
     */
    var firstName: String? = null

    /**
     * The display value is the 13-char ID built in parse.
     */
    override fun getResponseDisplay(): String {
        return this.getId()
    }

    override fun getResponseValue(): String {
        return Gson().toJson(this)
    }

    companion object {
        /**
         * The regex to match and extract GT ID info from the response string
         */
        val matcherPattern: Pattern =
            Pattern.compile("GTM(\\d{14})([SC]).*\n(\\d{6}).([MF])(\\d{6}).*\n([a-zA-Z]+)<([a-zA-Z]*)")


        /**
         * Only the ID line is required. If the later lines are missing or don't match, the object
         * is still returned with those properties null.
         */
        private val gtIdPatternLine1 = Pattern.compile("IDGTM(\\d{14})([SC])")
        private val gtIdPatternLine2 = Pattern.compile("(\\d{6}).([MF])(\\d{6})")
        private val gtIdPatternLine3 = Pattern.compile("([a-zA-Z]+)<([a-zA-Z]*)")

        /**
         * With a two-digit year, SimpleDateFormat picks the century within 80 years before and 20
         * years after now. The parser is lenient by default, so an out-of-range month or day rolls
         * over instead of failing.
         */
        private val dateFormat = SimpleDateFormat("yyMMdd", Locale.US)

        /**
         * Method to parse the GT ID from a scanned ID document string
         * @param text the response from the OCR scan
         * @return the parsed GTID object, if the data was available from the response string, null otherwise
         */
        fun parse(text: String?): GTID? {
            if (text != null) {
                val idLine = gtIdPatternLine1.matcher(text)
                if (idLine.find()) {
                    // One of the 14 digits, the one at index 9, is dropped. For example,
                    // "12345678901234" gives "1234567891234".
                    val id = idLine.group(1).removeRange(9, 10)

                    val gtid = GTID(id)

                    val maritalStatus = idLine.group(2).first()

                    gtid.maritalStatus = maritalStatus

                    // find() above stopped at the first "IDGTM" and indexOf returns the same
                    // position, so this index is never negative. The lines after it are counted
                    // from the ID line.
                    val gtIdIndex = text.indexOf("IDGTM")
                    val remainingLines = text.substring(gtIdIndex).split("\n")

                    if (remainingLines.size > 1) {
                        // Element [1] is the line right after the ID line. Its dates are yyMMdd on
                        // both sides of the gender letter, and any one char may sit before the
                        // gender.
                        val matchInfoLine = gtIdPatternLine2.matcher(remainingLines[1])
                        if (matchInfoLine.find()) {
                            val birthDate = dateFormat.parse(matchInfoLine.group(1))
                            val gender = matchInfoLine.group(2).first()
                            val expirationDate = dateFormat.parse(matchInfoLine.group(3))

                            gtid.birthDate = birthDate
                            gtid.gender = gender
                            gtid.expirationDate = expirationDate
                        }
                    }

                    if (remainingLines.size > 2) {
                        val nameInfo = gtIdPatternLine3.matcher(remainingLines[2])

                        if (nameInfo.find()) {
                            // The last name is the letters before the first '<'. The first name is
                            // the letters after it and may be empty.
                            val lastName = nameInfo.group(1)
                            val firstName = nameInfo.group(2)

                            gtid.lastName = lastName
                            gtid.firstName = firstName
                        }
                    }

                    return gtid
                }
            }
            return null
        }
    }
}
