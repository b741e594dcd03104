/*
 * Drives a form with two ID-scan pages under Robolectric and checks what each page keeps. The
 * first page's answer comes from lines typed on the scanning screen. That screen's result is
 * handed back to the form activity as the answer to the scan request. The second page's answer
 * comes from a barcode result intent delivered straight to the form. After each result the test
 * idles, then reads the page's display string and one field of the JSON stored as its value.
 */
package info.obvobex.formslib.wizard

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText

import info.obvobex.formslib.R
import info.obvobex.formslib.ui.ScanIdActivity

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IdScanTest {

    @Test
    fun anIdIsReadFromItsLinesOrItsBarcodeAndKeptParsed() {
        // The camera permission is granted before the form starts, so the scan flow runs with the
        // camera allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = startForm(
            formOf(
                """{"id":1,"text":"ID","type":"id_scan","subtype":"gt_id"}""",
                """{"id":2,"text":"Licence","type":"id_scan","subtype":"gt_license"}"""
            )
        )
        // Presses the current page's scan button and returns the intent it started for a result.
        // That same intent must be passed back to receiveResult so the result is matched to its
        // request.
        fun scan(): Intent {
            activity.currentPage().requireView().findViewById<Button>(R.id.scanButton).performClick()
            return shadowOf(activity).nextStartedActivityForResult.intent
        }

        // the scanning screen hands back the lines the driver typed
        val scanning = scan()
        // The scanning screen is built from the very intent the form started, so it sees whatever
        // the form put in that intent.
        val screen = Robolectric.buildActivity(ScanIdActivity::class.java, scanning).setup().get()
        screen.findViewById<EditText>(R.id.edtScannedText).setText("IDGTM12345678901234S<<<\n900131xM300131x\nPEREZ<JUAN")
        screen.findViewById<Button>(R.id.btnDone).performClick()
        // The scanning screen's own result code and intent become the form's answer to the first
        // scan request.
        shadowOf(activity).receiveResult(scanning, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        idle()
        // The pages are looked up by their JSON id as a string.
        val id = activity.onGetPage("1")!!
        assertEquals("1234567891234", id.responseDisplay)
        assertEquals("PEREZ", JSONObject(id.responseValue).getString("lastName"))

        // a driver's licence comes from zxing's PDF417 scan
        activity.findViewById<Button>(R.id.next_button).performClick()
        idle()
        // The extras are named as a barcode scanner returns them, and the format marks the result
        // as a PDF417 scan.
        val barcode = Intent().putExtra("SCAN_RESULT", "ABC12345678901|C|JUAN|JOSE|PEREZ")
            .putExtra("SCAN_RESULT_FORMAT", "PDF_417")
        // scan() is called inside this call, so the click, the request intent and the delivered
        // result all belong to the second page.
        shadowOf(activity).receiveResult(scan(), Activity.RESULT_OK, barcode)
        idle()
        val licence = activity.onGetPage("2")!!
        assertEquals("12345678901", licence.responseDisplay)
        assertEquals("JUAN", JSONObject(licence.responseValue).getString("firstName"))
    }
}
