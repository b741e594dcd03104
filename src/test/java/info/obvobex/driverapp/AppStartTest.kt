package info.obvobex.driverapp

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import info.obvobex.driverapp.AppProcess.eventually
import info.obvobex.driverapp.app.App
import info.obvobex.driverapp.login.LoginActivity
import info.obvobex.driverapp.main.MainActivity
import info.obvobex.server.FleetServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The app started from the manifest's launcher activity against the fleet server's stand-in: to
 * the login screen, then with good credentials to the main screen with the driver's vehicle.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val server = FleetServer().start()
    private lateinit var app: App

    @Before
    fun setUp() {
        app = AppProcess.start(server)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun fromTheLauncherToLoginThenToTheVehicle() {
        val login = logIn("dana123")
        val main = next(login, MainActivity::class.java)

        eventually("vehicle shown") { main.findViewById<TextView>(R.id.txtDescription).text.toString() == "Van 1" }
        assertEquals("AB 123 CD", main.findViewById<TextView>(R.id.txtLicencePlate).text.toString())
        assertEquals("dana", app.user)
    }

    @Test
    fun aWrongPasswordIsRefused() {
        val login = logIn("wrong")

        eventually("login refused") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.login_error) }
        assertEquals(null, shadowOf(login).nextStartedActivity)
        assertFalse(login.isFinishing)
    }

    /** From the launcher activity to the login screen, and a login there with [password] */
    private fun logIn(password: String): Activity {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(activityClass(launcher), launcher).setup().get()
        val login = next(splash, LoginActivity::class.java)
        login.findViewById<EditText>(R.id.edtClient).setText("demo")
        login.findViewById<EditText>(R.id.edtUser).setText("dana")
        login.findViewById<EditText>(R.id.edtPassword).setText(password)
        login.findViewById<Button>(R.id.btnLogin).performClick()
        return login
    }

    /** The activity [from] starts next, which must be [expected], created and resumed */
    private fun next(from: Activity, expected: Class<out Activity>): Activity {
        eventually("${expected.simpleName} started") { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(expected.name, intent.component?.className)
        return Robolectric.buildActivity(activityClass(intent), intent).setup().get()
    }

    @Suppress("UNCHECKED_CAST")
    private fun activityClass(intent: Intent) = Class.forName(intent.component!!.className) as Class<Activity>
}
