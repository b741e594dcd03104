package info.obvobex.formslib.wizard

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.fragment.app.Fragment
import info.obvobex.formslib.models.FormDef
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

// A form of the given questions, id 7, titled "Check"
fun formOf(vararg questions: String): FormDef =
    FormDef.generateForm("""{"id":7,"title":"Check","questions":[${questions.joinToString(",")}]}""")!!

fun fix(latitude: Double, longitude: Double, accuracy: Float = 8f) = Location(LocationManager.GPS_PROVIDER).also {
    it.latitude = latitude
    it.longitude = longitude
    it.accuracy = accuracy
    it.time = System.currentTimeMillis()
    it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
}

// FormActivity shown as a job's form is, at the start of the form
fun startForm(form: FormDef): FormActivity = formController(form).get()

// startForm's screen through its controller, to recreate it
fun formController(form: FormDef): ActivityController<FormActivity> = Robolectric.buildActivity(
    FormActivity::class.java,
    FormActivity.intent(RuntimeEnvironment.getApplication(), form, fix(14.6, -90.5), null, null, null, null, null)
).setup()

// Only the page on screen is resumed
fun FormActivity.currentPage(): Fragment = supportFragmentManager.fragments.single { it.isResumed }

fun idle(millis: Long = 0) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
