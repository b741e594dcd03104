/*
 * Checks that generateToken(64) returns exactly 64 characters, each an ASCII letter or digit.
 */
package info.obvobex.driverapp.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TokenUtilsTest {

    @Test
    fun aTokenHasTheAskedLengthOfLettersAndDigits() {
        val token = TokenUtils.generateToken(64)

        assertEquals(64, token.length)
        // The token is passed as the failure message, so a bad character shows up in the report.
        assertTrue(token, token.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' })
    }
}
