/*
 * Builds a form with one question of each type and checks what FormPagesGenerator makes of it. It
 * checks the page and fragment class for each type, and how a picker's or checkbox's chosen option
 * puts its sub-question pages into the sequence. It also checks how answers, durations and display
 * texts go into the response stack and the draft JSON, and come back when a generator is built
 * again from that draft.
 */
package info.obvobex.formslib.wizard


import info.obvobex.formslib.models.FormDef
import info.obvobex.formslib.wizard.model.BranchPage
import info.obvobex.formslib.wizard.model.MultipleFixedChoicePage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FormPagesGeneratorTest {

    // One question of each type the generator knows, then one it drops
    private val form = FormDef.generateForm("""
        {"id":9,"title":"Every type","questions":[
          {"id":1,"text":"Name","type":"textbox","required":true},
          {"id":2,"text":"Count","type":"number-2"},
          {"id":3,"text":"Paid?","type":"picker","options":[{"display":"Yes","value":"yes"},
             {"display":"No","value":"no","questions":[{"id":4,"text":"Why?","type":"textbox"}]}]},
          {"id":5,"text":"Colour","type":"picker"},
          {"id":6,"text":"Extras","type":"checkbox","options":[{"display":"Mirror","value":"mirror"},
             {"display":"Others","value":"others","questions":[{"id":7,"text":"Which?","type":"textbox"}]}]},
          {"id":8,"text":"Service","type":"rating"},
          {"id":10,"text":"Photo","type":"takepicture"},
          {"id":11,"text":"Sign","type":"signature"},
          {"id":12,"text":"Send","type":"send_to_contact"},
          {"id":13,"text":"Code","type":"qr"},
          {"id":14,"text":"Damages","type":"vehicle_damage"},
          {"id":15,"text":"Where","type":"gps"},
          {"id":16,"text":"Day","type":"date"},
          {"id":17,"text":"When","type":"datetime"},
          {"id":18,"text":"When too","type":"dateTime"},
          {"id":19,"text":"Now","type":"time"},
          {"id":20,"text":"At","type":"timeOfDay"},
          {"id":21,"text":"Amount","type":"money","subtype":"Q"},
          {"id":22,"text":"ID","type":"id_scan","subtype":"cr_id"},
          {"id":23,"text":"Read this","type":"description"}]}
    """.trimIndent())!!

    /**
     * The third argument is an optional draft, and null starts a blank form. The other nulls stay
     * unset in every test here.
     */
    private fun generator(responses: String? = null) =
        FormPagesGenerator(RuntimeEnvironment.getApplication(), form, responses, null, null)

    @Test
    fun everyQuestionTypeGetsItsPageAndFragment() {
        // The sequence holds only the pages reachable now. Sub-question pages appear once their
        // option is chosen, and the description question gets no page, so the 20 top-level
        // questions give 19 pages.
        val pages = generator().currentPageSequence

        // A picker with options becomes a BranchPage, and one without options becomes a
        // SingleFixedChoicePage. Both "datetime" and "dateTime" give a DateTimePage.
        assertEquals(
            listOf(
                "SingleTextFieldPage", "NumberPage", "BranchPage", "SingleFixedChoicePage",
                "MultipleFixedChoicePage", "RatingPage", "ImagePage", "SignaturePage",
                "SendToContactPage", "QRScanPage", "VehicleDamagePage", "GeoPage", "DatePage",
                "DateTimePage", "DateTimePage", "TimePage", "TimeOfDayPage", "MoneyPage", "IdScanPage"
            ),
            pages.map { it.javaClass.simpleName }
        )
        // BranchPage and SingleFixedChoicePage share SingleChoiceFragment.
        assertEquals(
            listOf(
                "SingleTextFieldFragment", "NumberFragment", "SingleChoiceFragment", "SingleChoiceFragment",
                "MultipleChoiceFragment", "RatingFragment", "ImageFragment", "SignatureFragment",
                "SendToContactFragment", "QRScanFragment", "VehicleDamageFragment", "GeoFragment",
                "DateFragment", "DateTimeFragment", "DateTimeFragment", "TimeFragment",
                "TimeOfDayFragment", "MoneyFragment", "IdScanFragment"
            ),
            pages.map { it.createFragment().javaClass.simpleName }
        )
    }

    @Test
    fun theChosenOptionsSubQuestionsFollowTheirQuestion() {
        val model = generator()
        // This is a local function so that each call reads the sequence as it stands after the
        // latest answer.
        fun keys() = model.currentPageSequence.map { it.key }

        (model.findByKey("3") as BranchPage).setResponse("No", "no")
        // A branch's sub-question page is keyed by the option's display text and the question id,
        // as in "No:4", and comes right after question 3. subList(1, 5) skips question 1.
        assertEquals(listOf("2", "3", "No:4", "5"), keys().subList(1, 5))
        (model.findByKey("3") as BranchPage).setResponse("Yes", "yes")
        // Answering "yes" takes the "No" option's page out of the sequence again.
        assertFalse(keys().contains("No:4"))

        // a checkbox's others pages follow when the last choice is the others one
        (model.findByKey("6") as MultipleFixedChoicePage).setResponse("Mirror, Others", "mirror,others")
        // A checkbox's sub-question key uses the option's value rather than its display text,
        // "others:7", and the page comes right after question 6.
        assertEquals("others:7", keys()[keys().indexOf("6") + 1])
    }

    @Test
    fun answersGoToTheResponseStackAndComeBackFromADraft() {
        val model = generator()
        model.findByKey("1")!!.setResponse("Ana")
        // The 1500 ms spent on the page is sent as the answer's duration and restored as the
        // page's time.
        model.findByKey("1")!!.addTime(1500)
        model.findByKey("3")!!.setResponse("No", "no")
        model.findByKey("No:4")!!.setResponse("Late")
        // This time only "Others" is chosen, and its page must still appear.
        model.findByKey("6")!!.setResponse("Others", "others")
        model.findByKey("others:7")!!.setResponse("Horn")

        val stack = model.responseStack
        // Entries with an empty response are dropped, leaving the five answers set above in page
        // order.
        val answered = (0 until stack.length()).map { stack.getJSONObject(it) }
            .filter { it.getString("response").isNotEmpty() }
        // Each entry reads as "id:response:responseDisplay". Sub-questions appear under their own
        // ids, 4 and 7, not under their page keys.
        assertEquals(
            listOf("1:Ana:Ana", "3:no:No", "4:Late:Late", "6:others:Others", "7:Horn:Horn"),
            answered.map { "${it.getInt("id")}:${it.getString("response")}:${it.getString("responseDisplay")}" }
        )
        assertEquals(1500L, answered[0].getLong("duration"))
        assertEquals("textbox", answered[0].getString("type"))
        // The draft carries the form's id and title along with the answers.
        val draft = model.jsonResponses
        assertEquals(9L, draft.getLong("id"))
        assertEquals("Every type", draft.getString("title"))

        // A generator built from the draft's JSON text must restore the answers, the time, the
        // chosen branch and the checkbox page.
        val again = generator(draft.toString())
        assertEquals("Ana", again.findByKey("1")!!.responseValue)
        assertEquals(1500L, again.findByKey("1")!!.time)
        assertTrue(again.currentPageSequence.any { it.key == "No:4" && it.responseValue == "Late" })
        assertEquals("Horn", again.findByKey("others:7")!!.responseValue)
        // The rebuilt stack must match the original text exactly, so the round trip neither loses
        // nor reorders anything.
        assertEquals(stack.toString(), again.responseStack.toString())
    }
}
