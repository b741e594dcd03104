/*
 * Parses a preferences JSON with Gson and checks the defaults for fields it leaves out.
 */
package info.obvobex.lib.auth

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StsaPrefsTest {

    @Test
    fun prefsJsonGivesPermissionsAndNoUserWhenAbsent() {
        val prefs = Gson().fromJson(
            """{"clientId":3,"userName":"ana","fuelUnits":"gal","jobsAccess":true,"jobsCreate":true,"refPointCreate":true}""",
            StsaPrefs::class.java
        )
        // With no userId in the JSON, the parsed value is −1.
        assertEquals(-1L, prefs.userId)
        assertEquals(3L, prefs.clientId)
        assertTrue(prefs.jobsAccess && prefs.jobsCreate && prefs.isRefPointCreate())
        // jobsModify is absent from the JSON and reads false.
        assertFalse(prefs.jobsModify)
    }
}
