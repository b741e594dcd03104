/*
 * Checks per-page rules of the form wizard under Robolectric. These cover completion and required
 * flags, money formatting, how dates and times are stored, GPS acceptance, and timing cases around
 * time, signature and photo pages. Most tests start a form from JSON page definitions, drive the
 * current page's views, and read the page's responseValue or responseDisplay through onGetPage.
 * Work finishing on other threads is awaited with until, which repeatedly runs the main looper.
 * Several tests depend on the order of steps and the time idled between them.
 */
package info.obvobex.formslib.wizard

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.location.LocationManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import info.obvobex.formslib.R
import info.obvobex.formslib.wizard.ui.GeoFragment
import info.obvobex.lib.pois.models.Poi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import java.io.File

import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class PageRulesTest {

    /**
     * Presses the activity's next button and idles, so the following page is on screen before the
     * caller goes on.
     */
    private fun FormActivity.next() = findViewById<TextView>(R.id.next_button).performClick().also { idle() }

    // A stroke on the signature page on screen
    private fun FormActivity.sign() = currentPage().requireView().findViewById<View>(R.id.signatureView).let { pad ->
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 5f, 5f, 0)) }
    }

    // The device's media store keeps its first picture in the file returned; it takes no other
    private fun mediaStoreFile(): File {
        // Both stream suppliers point at the same cache file. A picture written through the media
        // store can therefore be read back through the same URI.
        val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
        val media = File(RuntimeEnvironment.getApplication().cacheDir, "media1.jpg")
        // Only the URI ending in /1 is registered, so a second picture inserted under another id
        // would find no stream.
        val first = Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1")
        resolver.registerOutputStreamSupplier(first) { media.outputStream() }
        resolver.registerInputStreamSupplier(first) { media.inputStream() }
        return media
    }

    // Runs the main looper until the check holds, as a signature is stored and a fix is checked on another thread
    private fun until(check: () -> Boolean) {
        // Polls for at most ten seconds, sleeping 10 ms and idling between checks. On timeout it
        // returns silently, so the assertion after it is what fails.
        val deadline = System.currentTimeMillis() + 10_000
        while (!check() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            idle()
        }
    }

    @Test
    fun aRequiredPageIsCompletedByItsValueAndACheckboxWithoutOptionsIsNeverRequired() {
        // The model is built without an activity, with the three trailing arguments null; only the
        // page objects are exercised.
        val model = FormPagesGenerator(
            RuntimeEnvironment.getApplication(),
            formOf(
                """{"id":1,"text":"Driver","type":"textbox","required":true}""",
                """{"id":2,"text":"Paid?","type":"picker","required":true,"options":[{"display":"Yes","value":"yes"}]}""",
                """{"id":3,"text":"Extras","type":"checkbox","required":true}"""
            ),
            null, null, null
        )
        val driver = model.findByKey("1")!!
        assertTrue(driver.isRequired)
        assertFalse(driver.isCompleted())
        driver.setResponse("Ana")
        assertTrue(driver.isCompleted())
        // what is shown is no answer without a value
        model.findByKey("2")!!.setResponse("Yes", "")
        assertFalse(model.findByKey("2")!!.isCompleted())
        // Although marked required in its JSON, a checkbox with no options reports isRequired
        // false.
        assertFalse(model.findByKey("3")!!.isRequired)
    }

    @Test
    fun moneyIsShownGroupedAndKeptAsAPlainNumber() {
        val activity = startForm(formOf("""{"id":1,"text":"Amount","type":"money","subtype":"Q"}"""))
        val edit = activity.currentPage().requireView().findViewById<EditText>(R.id.edtInput)
        val page = activity.onGetPage("1")!!
        // An untouched money page already holds "0" as its value.
        assertEquals("0", page.responseValue)

        edit.setText("1234567.5")

        // The grouping is written back into the edit field itself, and the display matches it. The
        // value keeps the digits without separators, so 1234567.5 stays 1234567.5.
        assertEquals("1,234,567.5", edit.text.toString())
        assertEquals("1,234,567.5", page.responseDisplay)
        assertEquals("1234567.5", page.responseValue)
        // The subtype is shown as the page's currency text.
        assertEquals("Q", activity.currentPage().requireView().findViewById<TextView>(R.id.money_page_currency).text)
    }

    @Test
    fun datesAndTimesAreKeptAsEpochSecondsSecondsOfTheDayOrMilliseconds() {
        val activity = startForm(
            formOf(
                """{"id":1,"text":"Day","type":"date"}""",
                """{"id":2,"text":"When","type":"datetime"}""",
                """{"id":3,"text":"At","type":"timeOfDay"}""",
                """{"id":4,"text":"Now","type":"time"}"""
            )
        )
        // Opens the date dialog from the current page, sets the day and confirms it, then idles so
        // the page stores the pick.
        fun pickDate() {
            activity.currentPage().requireView().findViewById<TextView>(R.id.txtDate).performClick()
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2024, 0, 15) }
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        // Same for the time dialog, setting 13:30.
        fun pickTime() {
            activity.currentPage().requireView().findViewById<TextView>(R.id.txtTime).performClick()
            (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(13, 30) }
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }

        pickDate()
        // 2024-01-15 00:00 UTC
        assertEquals("1705276800", activity.onGetPage("1")!!.responseValue)
        activity.next()
        pickDate()
        // On a datetime page a date alone stores nothing; the value stays empty until the time is
        // picked too.
        assertEquals("", activity.onGetPage("2")!!.responseValue)
        pickTime()
        // 2024-01-15 13:30 UTC
        assertEquals("1705325400", activity.onGetPage("2")!!.responseValue)
        activity.next()
        pickTime()
        // A time-of-day page keeps seconds since midnight: 13 × 3600 + 30 × 60 = 48600.
        assertEquals("48600", activity.onGetPage("3")!!.responseValue)
        activity.next()
        // The time page is given a second on screen before its value is read.
        idle(1000)
        // A time page keeps milliseconds since the epoch, checked only to within a minute of now.
        assertTrue(abs(activity.onGetPage("4")!!.responseValue.toLong() - System.currentTimeMillis()) < 60_000)
    }

    @Test
    fun aFixIsAcceptedInsideAnAreaOrNearAPoiAndRefusedOutsideOrWhenInaccurate() {
        // Fine location is granted before the form starts so the GPS page can receive fixes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = startForm(
            formOf(
                """{"id":1,"text":"Where","type":"gps","validation":{"max_error":25,
                   "areas":[{"northeast":"14.61,-90.50","southwest":"14.60,-90.52"}],"pois":["11"],"poiGroups":[]}}"""
            )
        )
        val locationManager = shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        val page = activity.onGetPage("1")!!
        val status = activity.currentPage().requireView().findViewById<TextView>(R.id.textViewLocationStatus)
        // Waits until the status view shows the given string resource.
        fun await(text: Int) = until { status.text == activity.getText(text) }

        // 14.605, −90.51 lies inside the area, but an accuracy of 30 m exceeds the 25 m allowed,
        // so this fix is refused for its error alone.
        locationManager.simulateLocation(fix(14.605, -90.51, accuracy = 30f))
        idle()
        assertEquals(activity.getString(R.string.error_exceeds_max, "25 m"), status.text.toString())
        // the fixes come at most each 5 s
        idle(5000)
        // Latitude 14.7 is north of the area's 14.61 edge, so this fix is refused and the page's
        // value stays empty.
        locationManager.simulateLocation(fix(14.7, -90.51))
        await(R.string.not_inside_areas)
        assertEquals(activity.getText(R.string.not_inside_areas), status.text)
        assertEquals("", page.responseValue)
        idle(5000)
        locationManager.simulateLocation(fix(14.605, -90.51))
        await(R.string.location_is_valid)
        // inside the area, as the app's location repository smooths the fixes
        assertTrue(page.responseValue.startsWith("14.60"))

        // within 50 m of a place's edge: a round place of 60 m around (0, 0), 0.0009° is 100 m
        val geo = activity.currentPage() as GeoFragment
        // Only the coordinates and the 60 m radius matter to the range check here; the other
        // arguments are filler.
        val place = Poi(1, 11, "Depot", 0.0, 0.0, 60.0, true, null, null, "", 0.0, null, null, false)
        // 0.0009° is about 100 m from the centre, which is within 60 + 50 = 110 m.
        assertTrue(geo.isLocationInRangeOfPois(fix(0.0009, 0.0), listOf(place)))
        // 0.002° is about 222 m from the centre, beyond the 110 m limit.
        assertFalse(geo.isLocationInRangeOfPois(fix(0.002, 0.0), listOf(place)))
    }

    @Test
    fun aTimePageLeftWithinASecondTakesItsTimeWhenShownAgain() {
        val activity = startForm(
            formOf(
                """{"id":1,"text":"Now","type":"time"}""",
                """{"id":2,"text":"Driver","type":"textbox"}""",
                """{"id":3,"text":"Notes","type":"textbox"}"""
            )
        )
        // The time page is left at once for the third page, and a second later it still holds no
        // value.
        activity.next()
        activity.next()
        idle(1000)
        assertEquals("", activity.onGetPage("1")!!.responseValue)
        // The test goes back twice to the time page and gives it a second on screen. It then holds
        // a value, so the page stamps its time only once it has been shown long enough.
        repeat(2) { activity.findViewById<View>(R.id.prev_button).performClick(); idle() }
        idle(1000)
        assertTrue(activity.onGetPage("1")!!.responseValue.isNotEmpty())
    }

    @Test
    fun aSignaturePageLeftWithinHalfASecondOfAStrokeLetsTheFormGoOn() {
        val activity = startForm(
            formOf(
                """{"id":1,"text":"Sign","type":"signature"}""",
                """{"id":2,"text":"Driver","type":"textbox"}""",
                """{"id":3,"text":"Notes","type":"textbox"}"""
            )
        )
        // The stroke is made and the signature page left at once. After 600 ms on the last text
        // page, next still reaches the finish step.
        activity.sign()
        activity.next()
        activity.next()
        idle(600)
        activity.next()
        // The next button showing the finish text proves the form was not held back by the
        // signature left half-stored.
        assertEquals(activity.getString(R.string.form_finish), activity.findViewById<TextView>(R.id.next_button).text)
    }

    @Test
    fun clearPressedRightAfterAStrokeLeavesTheSignatureCleared() {
        // The media store file is registered first, since the signature is saved through it.
        mediaStoreFile()
        val activity = startForm(formOf("""{"id":1,"text":"Sign","type":"signature"}"""))
        activity.sign()
        // After the first stroke, the signature is awaited until it is stored as the page's value.
        idle(600)
        until { activity.onGetPage("1")!!.responseValue.isNotEmpty() }
        // A second stroke followed immediately by clear checks that a save started by that stroke
        // does not bring the value back.
        activity.sign()
        val clear = activity.currentPage().requireView().findViewById<View>(R.id.btnClear)
        clear.performClick()
        idle(600)
        // After 600 ms the clear button is hidden again and the value is empty.
        assertEquals(View.INVISIBLE, clear.visibility)
        assertEquals("", activity.onGetPage("1")!!.responseValue)
    }

    @Test
    fun aSignatureClearedAfterTheReviewShowedItIsShownThereAsNoAnswer() {
        mediaStoreFile()
        val activity = startForm(formOf("""{"id":1,"text":"Sign","type":"signature"}"""))
        activity.sign()
        idle(600)
        until { activity.onGetPage("1")!!.responseValue.isNotEmpty() }
        // The review list is measured and laid out at a fixed size so it has a child view to read.
        // The first child is the signature's row.
        fun row() = activity.currentPage().requireView().findViewById<RecyclerView>(android.R.id.list)
            .apply { measure(0, 0); layout(0, 0, 480, 2000) }.getChildAt(0)
        activity.next()
        // With the signature stored, the review row shows its card.
        assertEquals(View.VISIBLE, row().findViewById<View>(R.id.card).visibility)
        // the review's row is bound again
        activity.findViewById<View>(R.id.prev_button).performClick()
        idle()
        // The signature is cleared on its page after the review had already bound the row with the
        // picture.
        activity.currentPage().requireView().findViewById<View>(R.id.btnClear).performClick()
        activity.next()
        // On the second visit the same row shows the no-answer text and hides the card.
        assertEquals(View.VISIBLE, row().findViewById<View>(R.id.txtNoAnswer).visibility)
        assertEquals(View.GONE, row().findViewById<View>(R.id.card).visibility)
    }

    @Test
    fun aPhotoTakenWhileTheFormIsRecreatedIsKept() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // formController keeps the activity controller so the activity can be recreated between
        // starting the camera and delivering its result.
        val form = formController(formOf("""{"id":1,"text":"Tyre","type":"takepicture"}"""))
        // the camera writes a picture into the empty file it was handed
        fun shoot(recreate: Boolean): File {
            // Clicking the photo view starts the camera activity, whose intent is kept to answer
            // it later.
            form.get().currentPage().requireView().findViewById<View>(R.id.imgPhoto).performClick()
            val camera = shadowOf(form.get()).nextStartedActivity
            if (recreate) form.recreate().also { idle() }
            // The file handed to the camera is the only empty one in the pictures folder. This
            // holds because the earlier shot has already been written to. The lookup runs after
            // any recreation so it sees the recreated activity's folder.
            val photo = form.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single { it.length() == 0L }
            // A 40 × 30 JPEG stands in for what the camera writes.
            photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            // The result has no data intent, so the page must find its photo from the file it
            // created.
            shadowOf(form.get()).receiveResult(camera, Activity.RESULT_OK, null)
            idle()
            return photo
        }

        // The first shot runs without recreation; the second recreates the activity while the
        // camera is open.
        shoot(recreate = false)
        val second = shoot(recreate = true)
        // The page's value naming the second file shows that the photo taken across recreation was
        // kept.
        assertTrue(form.get().onGetPage("1")!!.responseValue.contains(second.name))
    }
}
