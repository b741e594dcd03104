/*
 * Parses one JSON form with FormDef.generateForm and checks the model it builds. It covers
 * question types, pre-order indexes including a sub-question nested under a picker option, a
 * question count that includes that sub-question, a gps validation's error limit, POI ids and
 * area, and a money subtype. It also checks that JSON without questions, and text that is not
 * JSON, both give null.
 */
package info.obvobex.formslib.models

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FormDefTest {

    private val form = """
        {"id":7,"title":"Delivery check","notes":"n","checksum":"c1","poi_ids":[3],"poi_group_ids":[],"questions":[
          {"id":1,"text":"Name","type":"textbox","required":true},
          {"id":2,"text":"Paid?","type":"picker","options":[{"display":"Yes","value":"yes"},
             {"display":"No","value":"no","questions":[{"id":3,"text":"Why?","type":"textbox"}]}]},
          {"id":4,"text":"Where","type":"gps","validation":{"max_error":25,
             "areas":[{"northeast":"14.61,-90.50","southwest":"14.60,-90.52"}],"pois":["11","x"],"poiGroups":[]}},
          {"id":5,"text":"Amount","type":"money","subtype":"Q"},
          {"id":6,"text":"Damages","type":"vehicle_damage"}]}
    """.trimIndent()

    @Test
    fun generateFormParsesQuestionsOptionsAndValidation() {
        // The form has five top-level questions plus one under the "No" option, six in all.
        val def = FormDef.generateForm(form)!!
        assertEquals(7L, def.id)
        assertEquals("Delivery check", def.title)
        val questions = def.questions!!
        assertEquals(listOf("textbox", "picker", "gps", "money", "vehicle_damage"), questions.map { it.type })
        // indexes run in pre-order, the nested sub-question included
        assertEquals(listOf(0, 1, 3, 4, 5), questions.map { it.index })
        val no = questions[1].questionOptions!![1]
        assertEquals("no", no.value)
        // Index 2 falls between the picker (1) and the gps question (3). So a sub-question is
        // numbered right after its parent, before the next top-level question.
        assertEquals(2, no.subQuestions!![0].index)
        assertEquals(6, def.getQuestionCount())
        val validation = questions[2].validation!!
        assertEquals(25, validation.maxError)
        // The entry "x" is not a number and is dropped, leaving only 11.
        assertEquals(listOf(11L), validation.getPoiIds())
        // The area's latitudes, 14.60 and 14.61, give a centre of 14.605. This shows that each
        // corner string starts with the latitude.
        assertEquals(14.605, validation.getLatLngBounds()!![0].center.latitude, 1e-9)
        assertEquals("Q", questions[3].subtype)
    }

    @Test
    fun generateFormWithoutQuestionsGivesNull() {
        assertNull(FormDef.generateForm("""{"id":1,"title":"t"}"""))
        assertNull(FormDef.generateForm("not json"))
    }
}
