/*
 * Drives one inspection form end to end in Robolectric. The main screen offers the form, the forms
 * list opens it, the wizard is filled page by page, and the FleetServer receives the response, its
 * pictures and a history row. Each screen is built from the intent the previous one started, and
 * results are handed back by hand with receiveResult, so builds and results follow the order in
 * which Android chains these activities. Most work finishes asynchronously, so checks go through
 * eventually and idle. A second test checks that a denied location permission is requested only
 * once.
 */
package info.obvobex.driverapp.forms

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.LocationManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import info.obvobex.driverapp.AppProcess
import info.obvobex.driverapp.AppProcess.db
import info.obvobex.driverapp.AppProcess.eventually
import info.obvobex.driverapp.R
import info.obvobex.driverapp.app.App
import info.obvobex.driverapp.data.AppDb
import info.obvobex.driverapp.main.MainActivity
import info.obvobex.formslib.signatureView.SignatureView
import info.obvobex.formslib.wizard.FormActivity
import info.obvobex.formslib.wizard.currentPage
import info.obvobex.formslib.wizard.fix
import info.obvobex.formslib.wizard.idle
import info.obvobex.formslib.wizard.ui.VehicleSideDamageActivity
import info.obvobex.server.FleetServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Issue 13's job 12: an inspection form filled from the main screen, stored and sent with its
 * pictures.
 */
@RunWith(RobolectricTestRunner::class)
class InspectionFormTest {
    /**
     * Started for each test instance; tearDown stops it.
     */
    private val server = FleetServer().start()

    @After
    fun tearDown() = server.stop()

    @Test
    fun anInspectionFormIsFilledStoredAndUploadedWithItsPictures() {
        val app: App = AppProcess.start(server)
        // The credentials are set directly on the app before any screen is built; this test never
        // uses the login screen.
        app.client = "demo"
        app.user = "dana"
        app.password = "dana123"
        // Granted up front for the location reading and the camera shots below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)

        // the main screen offers the inspection of the driver's vehicle once the forms are downloaded
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val banner = main.findViewById<View>(R.id.inspectionFormLayout)
        eventually("inspection offered for Van 1") {
            banner.visibility == View.VISIBLE && main.findViewById<TextView>(R.id.txtDescription).text.toString() == "Van 1"
        }
        banner.performClick()
        // The list is built from the intent that the banner click started.
        val list = Robolectric.buildActivity(FormsListActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val locations = shadowOf(list.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // A location is simulated at once; the list later shows its location-found toast.
        locations.simulateLocation(fix(-34.6037, -58.3816))
        val rows = list.findViewById<RecyclerView>(R.id.statesRecyclerView)
        eventually("form 301 listed") { rows.adapter!!.itemCount == 1 }
        // Robolectric does not lay views out by itself. Measuring and laying out the list makes
        // the RecyclerView create the row views that getChildAt returns.
        rows.measure(0, 0); rows.layout(0, 0, 480, 800)
        assertEquals("Daily vehicle inspection", rows.getChildAt(0).findViewById<TextView>(R.id.txtFormName).text)
        // at the depot, whose place the answers then carry
        eventually("places downloaded") { app.db { poiDao().count() } == 5 }
        // Each try idles 500 ms so pending work can run before the latest toast is read.
        eventually("location found") { idle(500); ShadowToast.getTextOfLatestToast() == list.getString(R.string.location_found) }
        rows.getChildAt(0).performClick()
        eventually("form opened") { shadowOf(list).peekNextStartedActivity() != null }
        // Kept as fill because the form's result is handed back to the list with this intent at
        // the end.
        val fill = shadowOf(list).nextStartedActivity
        val form = Robolectric.buildActivity(FormActivity::class.java, fill).setup().get()

        fun page() = form.currentPage().requireView()
        // Every page change is followed by idle, so the next page is shown before it is read.
        fun next() { form.findViewById<View>(R.id.next_button).performClick(); idle() }
        // Idles 300 ms after setting the text, before next is pressed.
        fun type(text: String) { page().findViewById<EditText>(R.id.edtInput).setText(text); idle(300) }
        // Clicks the row-th item of the page's choice list. Rows 1 and 2 give the answers "repair"
        // and "others" checked at the end.
        fun pick(row: Int) = page().findViewById<ListView>(android.R.id.list).let { it.performItemClick(it.getChildAt(row), row, 0) }
        // the camera writes a picture into the empty file it was handed
        fun shoot(screen: Activity, button: View) {
            button.performClick()
            val camera = shadowOf(screen).nextStartedActivity
            // The single zero-length file is the one handed out for this shot; files from earlier
            // shots already hold a JPEG and are skipped. A 40×30 bitmap is written into it as a
            // JPEG at quality 90.
            screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single { it.length() == 0L }
                .outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null)
            idle()
        }
        fun touch(view: View, vararg strokes: Pair<Int, Float>) {
            // A view with zero width is measured and laid out first, because stroke positions are
            // fractions of its width.
            if (view.width == 0) { view.measure(0, 0); view.layout(0, 0, view.measuredWidth, view.measuredHeight) }
            // Each stroke lands at x = fraction × width, halfway down; on a 200-pixel-wide view,
            // 0.78 gives x 156.
            strokes.forEach { (action, x) -> view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * view.width, view.height / 2f, 0)) }
        }

        type("120500"); next()                                          // odometer
        pick(1); next()                                                 // tyres: needs repair
        type("front left"); next()                                      // which tyre
        shoot(form, page().findViewById(R.id.imgPhoto)); next()         // photo of the tyre
        pick(2); next()                                                 // lights: others
        type("fog lights"); next()                                      // which other lights
        // Touching the rating bar down and up at 78% of its width produces the answer "4.0" for
        // question 7.
        touch(page().findViewById<RatingBar>(R.id.ratingBar), MotionEvent.ACTION_DOWN to 0.78f, MotionEvent.ACTION_UP to 0.78f); next()
        shoot(form, page().findViewById(R.id.imgPhoto)); next()         // photos of the vehicle
        // a dent on the left side, with its photo
        page().findViewById<View>(R.id.imgBtnVehicleLeft).findViewById<View>(R.id.imgBtnVehicleSide).performClick()
        // The left side's button started this damage screen, which is built from its intent.
        val left = shadowOf(form).nextStartedActivity
        val side = Robolectric.buildActivity(VehicleSideDamageActivity::class.java, left).setup().get()
        // An up event at the centre of the vehicle picture comes before the click; the damage's
        // photo is shot next.
        touch(side.findViewById(R.id.imgVehicle), MotionEvent.ACTION_UP to 0.5f)
        side.findViewById<View>(R.id.imgVehicle).performClick()
        shoot(side, side.findViewById(R.id.imgBtnTakePhoto))
        // Going back sets the damage screen's result, which is then handed to the form as Android
        // would on return.
        side.onBackPressed()
        shadowOf(form).receiveResult(left, shadowOf(side).resultCode, shadowOf(side).resultIntent)
        idle(); next()
        type("Wipers worn"); next()                                     // notes
        // the device's media store keeps the signature (its first picture) in a file
        val media = File(app.cacheDir, "media1.jpg")
        // The first image URI of the media store. Both the output and input streams for it go to
        // the same cache file, so what the app writes can be read back.
        val signature = Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1")
        shadowOf(app.contentResolver).registerOutputStreamSupplier(signature) { media.outputStream() }
        shadowOf(app.contentResolver).registerInputStreamSupplier(signature) { media.inputStream() }
        // A stroke from 10% to 90% across the pad draws the signature.
        touch(page().findViewById<SignatureView>(R.id.signatureView),
            MotionEvent.ACTION_DOWN to 0.1f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_UP to 0.9f)
        idle(600)
        // The next button becoming enabled is taken as the sign that the signature was stored.
        eventually("signature stored") { form.findViewById<View>(R.id.next_button).isEnabled }
        next()                                              // the review
        // the given signature's row shows no "No answer"
        val review = page().findViewById<RecyclerView>(android.R.id.list)
        // A height of 20000 pixels lets the RecyclerView lay out every review row, so the
        // signature row is among its children.
        review.measure(0, 0); review.layout(0, 0, 480, 20000)
        val signed = (0 until review.childCount).map { review.getChildAt(it) }
            .single { it.findViewById<TextView>(android.R.id.text1).text == "Driver signature" }
        assertEquals(View.GONE, signed.findViewById<View>(R.id.txtNoAnswer).visibility)
        next()                                              // finish
        // Passes the finished form's result to the list with the intent that started the form; the
        // upload and the list finishing are checked below.
        shadowOf(list).receiveResult(fill, shadowOf(form).resultCode, shadowOf(form).resultIntent)

        eventually("form sent") { server.formResponses.size == 1 }
        val sent = server.formResponses.single()
        assertEquals(301L, sent["form_id"].asLong)
        assertEquals(101L, sent["vehicle_id"].asLong)
        // Maps each entry of the response stack from question id to its answer string; ids 4 and 8
        // are not checked.
        val answers = sent["json"].asJsonObject["responseStack"].asJsonArray.associate { it.asJsonObject.run { get("id").asLong to get("response").asString } }
        assertEquals("120500", answers[1])
        assertEquals("repair", answers[2])
        assertEquals("front left", answers[3])
        assertEquals("others", answers[5])
        assertEquals("fog lights", answers[6])
        assertEquals("4.0", answers[7])
        // The damage answer is a JSON string; only its side field is checked.
        assertTrue(answers[9]!!.contains("\"side\":\"left\""))
        assertEquals("Wipers worn", answers[10])
        // Four uploads: the tyre photo, the vehicle photo, the dent photo and the signature.
        eventually("three photos and the signature sent") { server.photoCount == 4 }
        // the history keeps the inspection, marked sent
        val event = runBlocking(Dispatchers.IO) {
            // Reads the first row's title, type and wasSuccessful columns with a raw query instead
            // of a DAO.
            AppDb.getInstance(app).openHelper.readableDatabase.query("SELECT title, type, wasSuccessful FROM history_events").use {
                it.moveToFirst(); Triple(it.getString(0), it.getInt(1), it.getInt(2))
            }
        }
        // The expected row has type 1 and wasSuccessful 0.
        assertEquals(Triple("Daily vehicle inspection", 1, 0), event)
        assertTrue(list.isFinishing)
    }

    @Test
    fun aDeniedLocationIsAskedForOnce() {
        // No permission is granted here, so building the list makes it ask for fine location.
        AppProcess.start(server)
        val list = Robolectric.buildActivity(FormsListActivity::class.java).setup()
        val asked = shadowOf(list.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        // the driver denies it; the prompt paused and resumed the screen
        list.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // Pausing and resuming again checks that a resume after the denial does not ask a second
        // time.
        list.pause().resume()
        // assertSame holds only if no newer request was made after the denial.
        assertSame(asked, shadowOf(list.get()).lastRequestedPermission)
    }
}
