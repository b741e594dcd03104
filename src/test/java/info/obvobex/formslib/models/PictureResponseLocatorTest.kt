/*
 * Checks that PictureResponseLocator.fromJsonArray groups locators by question id, keeps one per
 * repetition in order, and gives each the form response's name.
 */
package info.obvobex.formslib.models

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test

class PictureResponseLocatorTest {

    @Test
    fun everyRepetitionOfAPictureQuestionKeepsItsLocator() {
        val json = JSONArray("""[{"id":"31","question_id":4,"repetition":0},{"id":"32","question_id":4,"repetition":1}]""")
        val locators = PictureResponseLocator.fromJsonArray(FormResponseDAO("Check", 1000), json)
        // Both rows belong to question 4, so the second must not replace the first.
        assertEquals(listOf("31", "32"), locators.get(4)!!.map { it.pid })
        assertEquals("Check", locators.get(4)!![1].name)
    }
}
