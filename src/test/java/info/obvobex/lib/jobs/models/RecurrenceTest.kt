/*
 * Pins which Recurrence values count as predefined: FREQUENCY_WEEKDAYS, and FREQUENCY_MONTHLY with
 * a one-item list, pass. FREQUENCY_DAILY fails, as does FREQUENCY_WEEKLY with 2 as its second
 * argument or with a date set.
 */
package info.obvobex.lib.jobs.models

import org.joda.time.LocalDateTime
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RecurrenceTest {

    @Test
    fun onlyTheRepeatDialogsChoicesArePredefined() {
        assertTrue(Recurrence(Recurrence.FREQUENCY_WEEKDAYS, 1, null, null).isPredefined())
        assertTrue(Recurrence(Recurrence.FREQUENCY_MONTHLY, 1, null, listOf(5L)).isPredefined())
        assertFalse(Recurrence(Recurrence.FREQUENCY_DAILY, 1, null, null).isPredefined())
        assertFalse(Recurrence(Recurrence.FREQUENCY_WEEKLY, 2, null, null).isPredefined())
        assertFalse(Recurrence(Recurrence.FREQUENCY_WEEKLY, 1, LocalDateTime(2027, 1, 1, 0, 0), null).isPredefined())
    }
}
