/*
 * Builds contact details from the data URI of a returned Intent. It queries that URI through the
 * ContentResolver and uses each row's contact id for separate queries of the phone and email data
 * tables. Phones and emails are gathered into comma-separated strings, and anything not found
 * leaves an empty string rather than null. A second helper reads one phone number straight from
 * the first row of the URI.
 */
package info.obvobex.lib.jobs.models

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.provider.ContactsContract

data class ContactInfo(val name: String, val phones: String, val emails: String) {
    companion object {
        fun getContactInfo(context: Context, intent: Intent): ContactInfo {
            var name: String = ""
            var numbers: String = ""
            var emails: String = ""
            val contentResolver: ContentResolver = context.contentResolver
            // With no data URI the cursor is null, and the result is a ContactInfo with all three
            // fields empty.
            val cursor = intent.data?.let { contentResolver.query(it, null, null, null, null) }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    val id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                    // Name is reassigned on every row, so the last row's display name wins;
                    // getColumnIndexOrThrow throws if that column is absent.
                    name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME))
                    // Get phones
                    if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        // Phones are queried only when HAS_PHONE_NUMBER parses above zero, and
                        // they are matched by binding the contact id as a selection argument
                        // rather than joining it into the SQL.
                        val phoneCursor = contentResolver.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            arrayOf(id),
                            null
                        )
                        if (phoneCursor != null) {
                            while (phoneCursor.moveToNext()) {
                                val phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                                numbers += "$phoneNumber, "
                            }
                            // Each number is added with a trailing ", ", so two numbers give "555,
                            // 777, " and dropping the last two characters leaves "555, 777".
                            if (numbers.isNotEmpty()) numbers = numbers.substring(0, numbers.length - 2)
                            phoneCursor.close()
                        }
                    }
                    // Get email
                    val emailCursor = contentResolver.query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                        arrayOf(id), null
                    )
                    // Emails are queried for every contact with no flag check, and they are
                    // gathered and trimmed the same way as phones.
                    if (emailCursor != null) {
                        while (emailCursor.moveToNext()) {
                            val email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA))
                            emails += "$email, "
                        }
                        if (emails.isNotEmpty()) emails = emails.substring(0, emails.length - 2)
                        emailCursor.close()
                    }
                }
                cursor.close()
            }
            return ContactInfo(name, numbers, emails)
        }

        fun getContactPhone(context: Context, intent: Intent): String {
            var number = ""
            val contentResolver: ContentResolver = context.getContentResolver()
            val data = intent.data
            if (data != null) {
                var cursor = contentResolver.query(data, null, null, null, null)
                if (cursor != null) {
                    cursor.moveToFirst()
                    // Reads the phone NUMBER column from the first row of the intent's URI; if
                    // there is no data or the query returns null, the result stays "".
                    number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                }
                cursor?.close()
            }
            return number
        }

    }
}
