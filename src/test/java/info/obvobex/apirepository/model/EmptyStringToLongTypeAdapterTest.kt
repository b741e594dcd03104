/*
 * Parses an ApiJob from JSON and checks that job_type_id accepts a number or a numeric string, and
 * reads an empty string or null as null.
 */
package info.obvobex.apirepository.model

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EmptyStringToLongTypeAdapterTest {

    private fun jobTypeOf(value: String) =
        Gson().fromJson("""{"objective":"o","form_ids":[],"job_type_id":$value}""", ApiJob::class.java).jobTypeId

    @Test
    fun readsNumbersNumericStringsAndEmptyStrings() {
        assertEquals(12L, jobTypeOf("12"))
        assertEquals(34L, jobTypeOf("\"34\""))
        assertNull(jobTypeOf("\"\""))
        assertNull(jobTypeOf("null"))
    }
}
