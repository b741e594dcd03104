/*
 * Turns a contact chosen through an Intent's data URI into display text by querying the
 * ContentResolver. getContactInfo walks the rows at that URI and, for each row, runs two more
 * queries keyed by the contact id: one for phone numbers and one for email addresses. Each set of
 * results is joined into a comma-separated string. getContactPhone instead reads a single number
 * column straight from the chosen URI. Both functions return empty strings when the intent has no
 * data or the query yields no cursor.
 */
package info.obvobex.lib.pois.models

import android.content.Context
import android.content.Intent
import android.provider.ContactsContract

data class ContactInfo(
    val name: String,
    val phones: String,
    val emails: String
) {

    companion object {

        /**
         * The name comes from the last row read, while phones and emails keep growing across rows.
         * For a single-row URI, a contact with numbers "1" and "2" gives phones "1, 2".
         */
        fun getContactInfo(context: Context, intent: Intent): ContactInfo {
            val cr = context.contentResolver
            val cursor = if (intent.data != null) cr.query(intent.data!!, null, null, null, null) else null
            var name = ""
            var phones = ""
            var emails = ""

            cursor?.let {
                while (cursor.moveToNext()) {
                    var hasPhone = ""
                    val contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                    name = cursor.getString(
                        cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)
                    )

                    hasPhone =
                        cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))

                    // HAS_PHONE_NUMBER is read as text and parsed, and the phone table is queried
                    // only when the value is positive.
                    if (hasPhone.toInt() > 0) {
                        val phoneCursor = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", arrayOf(contactId), null
                        )
                        phoneCursor?.let {
                            while (phoneCursor.moveToNext()) {
                                phones += phoneCursor.getString(
                                    phoneCursor.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Phone.NUMBER
                                    )
                                ) + ", "
                            }
                            // Drops the trailing ", " left by the loop. It is skipped when nothing
                            // was appended, so an empty result stays empty.
                            if (phones.isNotEmpty()) phones = phones.substring(0, phones.length - 2)
                            phoneCursor.close()
                        }
                    }

                    // Email rows are queried for every contact row, whether or not it has a phone.
                    val emailCursor = cr.query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", arrayOf(contactId), null
                    )
                    emailCursor?.let {
                        while (emailCursor.moveToNext()) {
                            emails += emailCursor.getString(
                                emailCursor.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Email.DATA
                                )
                            ) + ", "
                        }
                        if (emails.isNotEmpty()) emails = emails.substring(0, emails.length - 2)
                        emailCursor.close()
                    }
                }
                cursor.close()
            }

            return ContactInfo(name, phones, emails)
        }

        fun getContactPhone(context: Context, intent: Intent): String {
            var phone = ""
            val cr = context.contentResolver
            val cursor = if (intent.data != null) cr.query(intent.data!!, null, null, null, null) else null

            cursor?.let {
                // Only the first row is read, and the column looked up is Phone.NUMBER, so the
                // chosen URI must expose that column.
                cursor.moveToFirst()
                phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                cursor.close()
            }
            return phone
        }
    }
}
