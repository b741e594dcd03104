/*
 * Pins TimeUtils' duration text built from seconds. The short form drops leftover seconds (7530 s
 * gives "2h 5m") and drops the hours part when it is zero. The long form spells out units,
 * pluralises them and leaves out zero parts.
 */
package info.obvobex.lib.jobs.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class TimeUtilsTest {

    @Test
    fun shortDurationsShowHoursOnlyFromAnHour() {
        assertEquals("2h 5m", TimeUtils.shortDurationStr(2 * 3600 + 5 * 60 + 30))
        assertEquals("45m", TimeUtils.shortDurationStr(45 * 60))
    }

    @Test
    fun longDurationsNameTheirUnitsAndLeaveZeroPartsOut() {
        assertEquals("1 hour 30 minutes", TimeUtils.generateDurationStr(3600 + 30 * 60))
        assertEquals("2 hours", TimeUtils.generateDurationStr(2 * 3600))
        assertEquals("1 minute", TimeUtils.generateDurationStr(60))
    }
}
