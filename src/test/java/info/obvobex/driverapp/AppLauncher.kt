package info.obvobex.driverapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import info.obvobex.driverapp.AppProcess.eventually
import info.obvobex.server.FleetServer
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Runs the app (README: `mvn -B test -Dtest=AppLauncher`): the fleet server's stand-in, the real
 * App pointed at it, the manifest's launcher activity, a login with an account of the server's
 * data (`-Dlauncher.user=… -Dlauncher.password=…`, Dana's by default), and each screen shown
 * saved as a PNG in target/screens/. Not one of the tests: its name ends in no "Test".
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {

    @Test
    fun run() {
        val server = FleetServer().start()
        try {
            val app = AppProcess.start(server)
            println("Fleet server stand-in at ${server.url}; the app's server setting: ${app.getServer()}")
            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val splash = start(launcher)
            // Its spinner a moment into its animation, which draws nothing at first
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            save(splash, "1-splash")

            val login = next(splash)
            login.findViewById<EditText>(R.id.edtClient).setText("demo")
            login.findViewById<EditText>(R.id.edtUser).setText(System.getProperty("launcher.user") ?: "dana")
            login.findViewById<EditText>(R.id.edtPassword).setText(System.getProperty("launcher.password") ?: "dana123")
            save(login, "2-login")
            login.findViewById<Button>(R.id.btnLogin).performClick()

            val main = next(login)
            // The vehicle, or the note that none is assigned
            eventually("main screen filled") {
                main.findViewById<TextView>(R.id.txtDescription).text.isNotEmpty() ||
                    main.findViewById<TextView>(R.id.txtNoVehicleAssigned).isShown
            }
            save(main, "3-main")
        } finally {
            server.stop()
        }
    }

    private fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(activityClass, intent).setup().get()
    }

    private fun next(from: Activity): Activity {
        eventually("next screen after ${from.javaClass.simpleName}") { shadowOf(from).peekNextStartedActivity() != null }
        return start(shadowOf(from).nextStartedActivity)
    }

    private fun save(activity: Activity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").absoluteFile
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.javaClass.simpleName}: $file")
    }
}
