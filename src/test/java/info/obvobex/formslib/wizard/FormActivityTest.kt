package info.obvobex.formslib.wizard

import android.app.Application
import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import info.obvobex.formslib.R
import info.obvobex.formslib.models.FormDef
import info.obvobex.formslib.models.FormResponse
import info.obvobex.formslib.models.PictureResponse
import info.obvobex.formslib.utils.FormUtils

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.io.File

/**
 * Runs with the default test Application, which is no FormsModule: the drafts are not kept.
 */
@RunWith(RobolectricTestRunner::class)
// The app's own App is not in the build yet
@Config(application = Application::class)
class FormActivityTest {

    private fun FormActivity.next() = findViewById<Button>(R.id.next_button)

    @Test
    fun aTwoPageFormIsFilledToItsResult() {
        val form = formOf(
            """{"id":1,"text":"Driver","type":"textbox","required":true}""",
            """{"id":2,"text":"Tyres fine?","type":"picker","required":true,"options":[{"display":"Yes","value":"yes"},{"display":"No","value":"no"}]}"""
        )
        val activity = startForm(form)

        // a required page without an answer holds the driver there
        assertFalse(activity.next().isEnabled)
        activity.currentPage().requireView().findViewById<EditText>(R.id.edtInput).setText("Ana")
        idle(300)
        assertTrue(activity.next().isEnabled)
        activity.next().performClick()
        idle()

        val list = activity.currentPage().requireView().findViewById<ListView>(android.R.id.list)
        list.performItemClick(list.getChildAt(0), 0, 0)
        activity.next().performClick()
        idle()

        // the review lists both answers, and Finish ends the form
        val review = activity.currentPage().requireView().findViewById<RecyclerView>(android.R.id.list)
        assertEquals(2, review.adapter!!.itemCount)
        assertEquals(activity.getString(R.string.form_finish), activity.next().text)
        activity.next().performClick()

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        assertEquals(7L, result.getParcelableExtra<FormDef>("extra_form")!!.id)
        assertEquals(7L, result.getLongExtra("id", -1))
        assertEquals("Check", result.getStringExtra("name"))
        val timestamp = result.getLongExtra("timestamp", -1)
        val json = JSONObject(result.getStringExtra("extra_responses")!!)
        assertEquals(timestamp, json.getLong("timestamp"))
        assertEquals(14.6, json.getJSONObject("location").getDouble("latitude"), 0.0)
        // read as the upload reads it
        val response = Gson().fromJson(json.toString(), FormResponse::class.java)
        assertEquals(7L, response.id)
        assertEquals(listOf("Ana", "yes"), response.responseStack.map { it.response })
        assertEquals(listOf("Ana", "Yes"), response.responseStack.map { it.responseDisplay })
    }

    @Test
    fun aPhotoIsAnsweredReviewedAndUploadedInOneShape() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = startForm(formOf("""{"id":5,"text":"Photo","type":"takepicture","required":true}"""))

        activity.currentPage().requireView().findViewById<ImageView>(R.id.imgPhoto).performClick()
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // the camera writes its picture into the file behind EXTRA_OUTPUT
        val photo = activity.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)!!
            .listFiles()!!.single()
        photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        idle()

        activity.next().performClick()
        idle()
        val review = activity.currentPage().requireView().findViewById<RecyclerView>(android.R.id.list)
        review.measure(0, 0)
        review.layout(0, 0, 480, 800)
        assertEquals(View.VISIBLE, review.getChildAt(0).findViewById<View>(R.id.card).visibility)
        activity.next().performClick()

        val json = shadowOf(activity).resultIntent.getStringExtra("extra_responses")
        val stack = Gson().fromJson(json, FormResponse::class.java).responseStack
        val pictures = FormUtils.mapPhotoInfoToPictureResponse(stack, mapOf(5L to listOf(PictureResponse(90, 5, 0, 0))))
        assertEquals(1, pictures.size)
        assertEquals(90L, pictures[0].pictureId)
        assertEquals(photo.absolutePath, pictures[0].path)
        assertTrue(File(pictures[0].path!!).length() > 0)
    }
}
