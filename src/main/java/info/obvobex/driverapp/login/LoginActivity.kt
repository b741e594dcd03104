/*
 * Shows a login form for the configured server, validates the fields, and calls the app's api off
 * the main thread. attemptLogin checks that no field is empty, and login runs the request through
 * launchDataLoad. launchDataLoad keeps the form disabled and shows progress until its block ends.
 * loginResult then either stores the credentials on App and opens MainActivity, or shows an error
 * toast. All coroutines run in uiScope, which is tied to viewModelJob.
 */
package info.obvobex.driverapp.login

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.textfield.TextInputEditText

import info.obvobex.driverapp.R
import info.obvobex.driverapp.app.App
import info.obvobex.driverapp.main.MainActivity
import info.obvobex.driverapp.network.StsaApiResponse
import info.obvobex.driverapp.utils.SpannableTextUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    /**
     * Cancelling this job in onDestroy cancels every coroutine launched in uiScope, so pending
     * logins stop when the activity is destroyed.
     */
    private val viewModelJob = Job()
    private val uiScope = CoroutineScope(Dispatchers.Main + viewModelJob)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        populate()
        findViewById<Button>(R.id.btnLogin).setOnClickListener { attemptLogin() }
    }

    override fun onDestroy() {
        viewModelJob.cancel()
        super.onDestroy()
    }

    /**
     * Builds the header text from a dark gray prefix made of the login and to strings, followed by
     * the server name from App in black. The text is cleared before appending, so repeated calls
     * do not stack.
     */
    private fun populate() {
        val app = application as App
        val value = "${getString(R.string.login)} ${getString(R.string.to)} "
        val darkGrayText = ContextCompat.getColor(this, R.color.dark_gray_text)
        val black = ContextCompat.getColor(this, android.R.color.black)
        val prefixText = SpannableTextUtils.color(darkGrayText, value)
        val serverText = SpannableTextUtils.color(black, app.getServer())

        findViewById<TextView>(R.id.txtLogin).text = ""
        findViewById<TextView>(R.id.txtLogin).append(prefixText)
        findViewById<TextView>(R.id.txtLogin).append(serverText)
    }


    private fun attemptLogin() {
        // Each later empty field overwrites focusView, so only the last empty one gets the error,
        // checked in the order client, user, password. For example, if client and password are
        // both empty, only password is marked.
        var focusView: EditText? = null

        // Reset errors.
        findViewById<TextInputEditText>(R.id.edtClient).error = null
        findViewById<TextInputEditText>(R.id.edtUser).error = null
        findViewById<TextInputEditText>(R.id.edtPassword).error = null

        // Store values at the time of the login attempt.
        val client = findViewById<TextInputEditText>(R.id.edtClient).text.toString().trim()
        val user = findViewById<TextInputEditText>(R.id.edtUser).text.toString().trim()
        val password = findViewById<TextInputEditText>(R.id.edtPassword).text.toString().trim()


        // Check for empty fields.
        if (TextUtils.isEmpty(client)) {
            focusView = findViewById(R.id.edtClient)
        }

        if (TextUtils.isEmpty(user)) {
            focusView = findViewById(R.id.edtUser)
        }

        if (TextUtils.isEmpty(password)) {
            focusView = findViewById(R.id.edtPassword)
        }

        if (focusView != null) {
            focusView.error = getString(R.string.required_field)
        } else {
            login(client, user, password)
        }
    }

    private fun login(client: String, user: String, password: String) {
        launchDataLoad {
            // The network call runs on the IO dispatcher. Any exception is printed and replaced by
            // a default StsaApiResponse, which loginResult handles like any other response.
            val response = withContext(Dispatchers.IO) {
                try {
                    (application as App).api.loginWithCredentials(client, user, password)
                } catch (e: Exception) {
                    e.printStackTrace()
                    StsaApiResponse()
                }
            }

            // Execution is back on the main dispatcher here, so loginResult can touch views and
            // start activities.
            loginResult(response, client, user, password)
        }
    }

    /**
     * showProgress runs before the block, and hideProgress runs in finally, so the form is
     * re-enabled even if the block throws. Exceptions are printed, not rethrown.
     */
    private fun launchDataLoad(block: suspend () -> Unit): Job {
        return uiScope.launch {
            try {
                showProgress()
                block()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                hideProgress()
            }
        }
    }

    private fun showProgress() {
        findViewById<TextInputEditText>(R.id.edtClient).isEnabled = false
        findViewById<TextInputEditText>(R.id.edtUser).isEnabled = false
        findViewById<TextInputEditText>(R.id.edtPassword).isEnabled = false
        findViewById<Button>(R.id.btnLogin).isEnabled = false
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
    }

    private fun hideProgress() {
        findViewById<TextInputEditText>(R.id.edtClient).isEnabled = true
        findViewById<TextInputEditText>(R.id.edtUser).isEnabled = true
        findViewById<TextInputEditText>(R.id.edtPassword).isEnabled = true
        findViewById<Button>(R.id.btnLogin).isEnabled = true
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }

    /**
     * On success, the trimmed credentials are kept on App. MainActivity is then started with
     * CLEAR_TOP and SINGLE_TOP, so an existing MainActivity in the task is reused and the
     * activities above it are removed. This activity then finishes, so Back does not return to it.
     */
    private fun loginResult(response: StsaApiResponse, client: String, user: String, password: String) {
        if (response.success) {
            val app = application as App
            app.client = client
            app.user = user
            app.password = password

            val intent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            startActivity(intent)
            finish()
        } else {
            // Any unsuccessful response ends here, including the default response built after a
            // caught exception.
            Toast.makeText(this, R.string.login_error, Toast.LENGTH_SHORT).show()
        }
    }
}
