package info.obvobex.driverapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import info.obvobex.driverapp.AppProcess.eventually
import info.obvobex.driverapp.app.App
import info.obvobex.driverapp.login.LoginActivity
import info.obvobex.driverapp.main.MainActivity
import info.obvobex.server.FleetServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The app started from the manifest's launcher activity against the fleet server's stand-in: to
 * the login screen, then with good credentials to the main screen with the driver's vehicle.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * A copy, so serve can rewrite the version-check answer without touching the shared original;
     * deleteOnExit removes it when the JVM ends.
     */
    private val dataFile = File.createTempFile("fleet", ".json").apply { deleteOnExit(); writeText(File(FleetServer.DATA_FILE).readText()) }
    /**
     * Started while the instance is built, before setUp, and stopped in tearDown.
     */
    private val server = FleetServer(dataFile).start()
    private lateinit var app: App

    @Before
    fun setUp() {
        // Clears the singletons earlier tests left and points the app's server setting at this
        // server; it must run before any activity is built.
        app = AppProcess.start(server)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun fromTheLauncherToLoginThenToTheVehicle() {
        // Client and user are always the same; only the password differs between the two login
        // tests.
        val login = logIn("dana123")
        val main = next(login, MainActivity::class.java)

        // The vehicle arrives from the server off the main thread after login, so it is polled
        // for, not asserted at once.
        eventually("vehicle shown") { main.findViewById<TextView>(R.id.txtDescription).text.toString() == "Van 1" }
        assertEquals("AB 123 CD", main.findViewById<TextView>(R.id.txtLicencePlate).text.toString())
        assertEquals("dana", app.user)
    }

    @Test
    fun aWrongPasswordIsRefused() {
        val login = logIn("wrong")

        // The refusal arrives off the main thread, so the login_error toast is waited for.
        eventually("login refused") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.login_error) }
        // nextStartedActivity is null only when nothing was started, so the login screen neither
        // moved on nor finished.
        assertEquals(null, shadowOf(login).nextStartedActivity)
        assertFalse(login.isFinishing)
    }

    @Test
    fun theServersVersionCheckAsksForARequiredOrOptionalUpdate() {
        // The first launch gets the required answer.
        serve("required")
        val required = launch()
        dialogButton(AlertDialog.BUTTON_POSITIVE, R.string.update_app)
        // Accepting a required update opens the store page for this package and finishes the
        // launcher activity.
        assertEquals("market://details?id=${app.packageName}", shadowOf(required).nextStartedActivity.dataString)
        assertTrue(required.isFinishing)

        serve("optional")
        // Zeroed before the second launch, which must ask the server again for the optional answer
        // to show.
        app.lastUpgradeVersionCheckTime = 0
        val optional = launch()
        // The optional prompt's neutral button lets the launch go on to the login screen.
        dialogButton(AlertDialog.BUTTON_NEUTRAL, R.string.new_version_available)
        next(optional, LoginActivity::class.java)
    }

    @Test
    fun aLinkChangesTheServerOrLogsInWithAToken() {
        // An old server first, so the assertions below show that the link's server replaced it.
        app.setServer("old.example.com")
        val link = "https://drivers.example.com/open?name=Demo&server=${server.host}"
        next(launch(link).also { dialogButton(AlertDialog.BUTTON_POSITIVE, R.string.change_server) }, LoginActivity::class.java)
        assertEquals(server.host, app.getServer())
        assertEquals("Demo", app.getServerName())

        app.setServer("old.example.com")
        // With a token the same link also logs in, so the launcher goes to the main screen instead
        // of login.
        val main = next(launch("$link&token=tok-dana").also { dialogButton(AlertDialog.BUTTON_POSITIVE, R.string.change_server) },
            MainActivity::class.java)
        assertEquals(server.host, app.getServer())
        eventually("vehicle shown") { main.findViewById<TextView>(R.id.txtDescription).text.toString() == "Van 1" }
    }

    /** The server answers the version check with [answer] */
    private fun serve(answer: String) {
        // Rewritten from the original each time, so the replace always starts from the none value.
        dataFile.writeText(File(FleetServer.DATA_FILE).readText().replace("\"versionCheck\": \"none\"", "\"versionCheck\": \"$answer\""))
        // Makes the running server answer from the rewritten file on the next launch.
        server.reset()
    }

    /** The launcher activity, started by the manifest's launcher intent with [link] as its data */
    private fun launch(link: String? = null): Activity {
        // With no link the data is null, which leaves the plain launcher intent.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.setData(link?.let(Uri::parse))
        // setup takes the activity through create, start and resume, so its start-up work has
        // begun on return.
        return Robolectric.buildActivity(activityClass(launcher), launcher).setup().get()
    }

    /** Taps [button] of the dialog titled [title] once it shows */
    private fun dialogButton(button: Int, title: Int) {
        // The dialog may follow a server answer, so the main looper runs until the latest dialog
        // shows.
        eventually("dialog shown") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The title check makes sure the tap goes to the expected dialog, not an older one.
        assertEquals(app.getString(title), dialog.findViewById<TextView>(R.id.alertTitle)!!.text.toString())
        dialog.getButton(button).performClick()
        // Runs what the click posted, such as starting the next activity, before the caller looks
        // for it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** From the launcher activity to the login screen, and a login there with [password] */
    private fun logIn(password: String): Activity {
        val login = next(launch(), LoginActivity::class.java)
        login.findViewById<EditText>(R.id.edtClient).setText("demo")
        login.findViewById<EditText>(R.id.edtUser).setText("dana")
        login.findViewById<EditText>(R.id.edtPassword).setText(password)
        login.findViewById<Button>(R.id.btnLogin).performClick()
        return login
    }

    /** The activity [from] starts next, which must be [expected], created and resumed */
    private fun next(from: Activity, expected: Class<out Activity>): Activity {
        // peek leaves the intent recorded; nextStartedActivity below takes it.
        eventually("${expected.simpleName} started") { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        // Fails at once if the app started something else, such as the store page.
        assertEquals(expected.name, intent.component?.className)
        return Robolectric.buildActivity(activityClass(intent), intent).setup().get()
    }

    /**
     * The !! fails when the intent names no component; the cast holds for intents that start
     * activities.
     */
    @Suppress("UNCHECKED_CAST")
    private fun activityClass(intent: Intent) = Class.forName(intent.component!!.className) as Class<Activity>
}
