package info.obvobex.formslib.models.ids

import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Locale

class DriverLicenseGT(val documentNumber: String) {

    /**
     * The driver's license type
     */
    private var type: String? = null
    /**
     * The first name of the driver's license owner
     */
    private var firstName: String? = null
    /**
     * The second name of the driver's license owner
     */
    private var secondName: String? = null
    /**
     * The first last name of the driver's license owner
     */
    private var lastName1: String? = null
    /**
     * The second last name of the driver's license owner
     */
    private var lastName2: String? = null
    /**
     * The third last name of the driver's license owner
     */
    private var lastName3: String? = null
    /**
     * The birth date of the driver's license owner
     */
    private var birthDate: String? = null
    /**
     * The expiration date of the driver's license
     */
    private var expirationDate: String? = null
    /**
     * The ID number of the driver's license owner
     */
    private var idNumber: String? = null
    /**
     * The phone number of the driver's license owner
     */
    private var phoneNumber: String? = null

    /**
     * The licence's data as a JSON string
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }

    companion object {
        private val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.US)

        /**
         * Method to parse a GT driver's license from a single PDF417 result
         * @param text The text triggered by the PDF417 reader
         * @return the driver's license object
         */
        fun parse(text: String): DriverLicenseGT? {
            // split takes "|" as a literal delimiter here, not as a regex.
            val fields = text.split("|")

            // Input with no "|" gives one field, the whole text. Text shorter than 11 chars gives
            // null.
            return if (fields.isNotEmpty() && fields.first().length >= 11) {
                // Only the last 11 chars of the first field are kept. For example,
                // "ABC12345678901" gives "12345678901".
                val driverLicense = DriverLicenseGT(fields[0].substring(fields[0].length - 11))

                // Fields are positional. Missing trailing fields leave the matching properties
                // null, and extra fields are ignored.
                val numFields = fields.size

                if (numFields > 1) driverLicense.type = fields[1]
                if (numFields > 2) driverLicense.firstName = fields[2]
                if (numFields > 3) driverLicense.secondName = fields[3]
                if (numFields > 4) driverLicense.lastName1 = fields[4]
                if (numFields > 5) driverLicense.lastName2 = fields[5]
                if (numFields > 6) driverLicense.lastName3 = fields[6]
                if (numFields > 7) driverLicense.birthDate = fields[7]
                if (numFields > 8) driverLicense.expirationDate = fields[8]
                if (numFields > 9) driverLicense.idNumber = fields[9]
                if (numFields > 10) driverLicense.phoneNumber = fields[10]

                driverLicense
            } else {
                null
            }
        }
    }
}
