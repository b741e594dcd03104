/*
 * Checks that ApiJob.toMap uses the server's JSON key names and turns numbers, the form id list
 * and the latest location into strings. It also checks that keys whose values are null or empty
 * are left out.
 */
package info.obvobex.apirepository

import info.obvobex.apirepository.model.ApiJob
import info.obvobex.apirepository.model.ApiLatestLocation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ApiJobFormTest {

    @Test
    fun toMapSendsTheJsonNamesAndLeavesOutEmptyValues() {
        val job = ApiJob(
            id = null, clientId = 3, creationDate = null, objective = "Deliver", description = "",
            createdBy = 9, status = 0, startDate = "2026-12-17", startTime = null, duration = 3600,
            poiId = null, address = null, contactName = null, contactEmail = null, phoneNumber = "+50255550000",
            formIds = listOf(4L, 7L), closedDate = null, latestLocation = ApiLatestLocation(14.6, -90.5, 100),
            recurrenceFrequency = null, recurrenceInterval = null, recurrenceEndDate = null,
            recurrenceExceptions = null, jobTypeId = 2,
        )
        // The map's values are strings: duration 3600 becomes "3600" and formIds 4 and 7 become
        // "4,7".
        val map = job.toMap()
        assertEquals("Deliver", map["objective"])
        assertEquals("3600", map["duration"])
        assertEquals("4,7", map["form_ids"])
        assertEquals("2", map["job_type_id"])
        assertEquals("""{"latitude":14.6,"longitude":-90.5,"timestamp":100}""", map["latestLocation"])
        // description is "" and the other five are null, and each must be missing from the map,
        // not present with an empty value.
        listOf("id", "description", "start_time", "poi_id", "closed_date", "recurrence_exceptions").forEach {
            assertFalse(it, map.containsKey(it))
        }
    }
}
