/*
 * Decides where the app goes at launch. On start, a Branch deep-link session may supply a server
 * URL and name, and optionally a token. If so, a dialog offers to switch server: this clears
 * stored preferences, repository data and POI tables, and either logs in with the token or
 * broadcasts the new server. All other paths reach continueFlow. It fetches or reuses the version
 * requirement, may block or delay on an update dialog, and then opens MainActivity or
 * LoginActivity depending on stored credentials.
 */
package info.obvobex.driverapp

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import info.obvobex.driverapp.app.App
import info.obvobex.driverapp.data.AppDb
import info.obvobex.driverapp.data.DataRepository
import info.obvobex.driverapp.login.LoginActivity
import info.obvobex.driverapp.main.MainActivity
import info.obvobex.driverapp.utils.NetworkUtils
import io.branch.referral.Branch
import kotlinx.android.synthetic.main.activity_splash.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.startActivity
import java.util.Locale

class SplashActivity : AppCompatActivity() {

    /**
     * Scopes for the version check and the token login are cancelled in onDestroy, so their
     * callbacks do not touch views after destruction.
     */
    private val checkVersionScope = MainScope()
    private val loginWithTokenScope = MainScope()
    /**
     * Parent job of the scope used by deletePoisAndPoiGroups.
     */
    private val deletePoisAndPoiGroupsTask = Job()
    private val deletePoisAndPoiGroupsScope = CoroutineScope(Dispatchers.Main + deletePoisAndPoiGroupsTask)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Stores the launch intent through the same path as later intents, so onStart reads
        // intent.data from whichever intent arrived last.
        onNewIntent(intent)
    }

    override fun onStart() {
        super.onStart()

        // intent.data is passed as the link to resolve, and the callback below decides the whole
        // launch path.
        Branch.getInstance().initSession(
            { referringParams, error ->

                if (error == null && referringParams != null) {

                    // The server name comes from "name", falling back to "title". It is null when
                    // neither key exists.
                    val server = referringParams.optString("name",
                        referringParams.optString("title",
                            null))
                    // The server URL comes from "d", falling back to "server".
                    val url = referringParams.optString("d",
                        referringParams.optString("server",
                            null))

                    // Both URL and name are required. A link with only one of them goes through
                    // the normal flow.
                    if (url != null && server != null) {
                        val token = referringParams.optString("token", null)

                        // A token turns the server switch into a token login. Without one, only
                        // the server changes.
                        if (token != null) {
                            Log.v("BRANCH", "Login with token $url")
                            showLoginWithTokenDialog(url, server, token)
                        }
                        else {
                            Log.v("BRANCH", "Changing server $url")
                            showServerChangeDialog(url, server)
                        }
                    }
                    else {
                        Log.v("BRANCH", "No referring params available")
                        continueFlow();
                    }

                    Log.i("BRANCH SDK", referringParams.toString())
                }
                else {
                    // A Branch error or missing params still continue the normal launch.
                    Log.i("BRANCH SDK", error?.message ?: "")
                    continueFlow();
                }
            }, intent.data, this
        )
    }

    private fun loginWithToken(url: String, server: String, token: String) {

        // Data is reset before the connectivity check. Even when offline, the new server is saved
        // and the old data is cleared.
        resetAppData(url, server)

        if (NetworkUtils.isNetworkConnected(this)) {
            txtProgressMessage.text = getString(R.string.login_progress)
            val app = application as App
            loginWithTokenScope.launch {
                // On the IO dispatcher, a new refresh token is generated first. It is then sent
                // together with the token from the link.
                val result = withContext(Dispatchers.IO) {
                    val newToken = app.generateNewRefreshToken()
                    app.api.loginWithToken(token, newToken)
                }

                // On success the link token becomes the app token, and the version check is
                // skipped. On failure the normal flow runs, including the version check.
                if (result.success) {
                    app.token = token
                    goToMain()
                } else {
                    continueFlow()
                }
            }
        }
        else {
            Toast.makeText(this,
                R.string.connect_to_the_internet,
                Toast.LENGTH_LONG).show()
            continueFlow()
        }
    }

    /**
     * Preferences are removed before the new server URL and name are written, so the removal
     * cannot erase them.
     */
    private fun resetAppData(url: String, server: String) {
        val app = (application as App)
        app.removePreferences()
        app.setServer(url)
        app.setServerName(server)

        DataRepository.fromContext(app).deleteData()
        // POI deletion is launched without waiting for it. Later steps may run before the tables
        // are empty.
        deletePoisAndPoiGroups()
    }

    /**
     * This dialog cannot be cancelled, so one of its two buttons must be pressed. Each button
     * continues the launch.
     */
    private fun showLoginWithTokenDialog(url: String, server: String, token: String) {

        val message = String.format(Locale.getDefault(), getString(R.string.change_server_message), url)

        AlertDialog.Builder(this)
            .setTitle(R.string.change_server)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.change_server) { _, _ ->
                loginWithToken(url, server, token)
            }
            .setNegativeButton(R.string.no) { _, _ ->
                continueFlow()
            }.show()
    }

    /**
     * This dialog can be cancelled. continueFlow is attached to dismiss instead of to a button, so
     * it runs after the positive button, the negative button or a back press.
     */
    private fun showServerChangeDialog(url: String, server: String) {

        val message = String.format(Locale.getDefault(), getString(R.string.change_server_message), url)

        AlertDialog.Builder(this)
            .setTitle(R.string.change_server)
            .setMessage(message)
            .setPositiveButton(R.string.change_server) { _, _ ->
                resetAppData(url, server)

                // The broadcast carries the values read back from App after the reset.
                val app = (application as App)
                sendBroadcast(Intent("server")
                    .putExtra("server", app.getServer())
                    .putExtra("server_name", app.getServerName()))
            }
            .setNegativeButton(R.string.no, null)
            .setOnDismissListener {
                continueFlow()
            }.show()
    }

    private fun deletePoisAndPoiGroups() {
        deletePoisAndPoiGroupsScope.launch {
            withContext(Dispatchers.IO) {
                AppDb.getInstance(this@SplashActivity).poiDao().deleteAllPois()
                AppDb.getInstance(this@SplashActivity).poiGroupDao().deleteAllPoiGroups()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    private fun validCredentials() : Boolean {
        return (application as App).validCredentials()
    }

    /**
     * With checkVersion true, the version path ends in checkAppVersion, which calls
     * continueFlow(false) unless it shows a dialog. With false, the app routes by credentials.
     */
    private fun continueFlow(checkVersion: Boolean = true) {
        if (checkVersion) {
            if (NetworkUtils.isConnectedAndHasGoodConnection(this)) {
                fetchAppVersion()
            } else {
                // Without a good connection, preferences are requested without waiting. The update
                // check then uses the requirement stored earlier.
                fetchPreferences()
                checkAppVersion()
            }
        } else {
            if (validCredentials()) {
                goToMain()
            } else {
                goToLogin()
            }
        }
    }

    private fun fetchPreferences() {
        // This MainScope is not held in a field, so onDestroy does not cancel it.
        MainScope().launch {
            withContext(Dispatchers.IO) {
                val app = application as App
                val response = app.api.prefs()
                // Preferences are applied only for a non-null, successful response.
                if (response != null && response.success) {
                    app.setPrefs(response.data)
                }
            }
        }
    }

    /**
     * Example: with REQUIRED and lastUpgradeVersionUsed equal to VERSION_NAME, a non-cancellable
     * dialog offers only the Play Store, and the launch does not continue. OPTIONAL is shown only
     * when isTimeToShowUpdate is true, and it adds a button that continues the launch.
     */
    private fun checkAppVersion() {
        val app = application as App
        val update = app.appUpdateType
        // The update prompt only applies when the requirement was fetched by this app version
        if ((update == App.AppUpdate.REQUIRED
                || (update == App.AppUpdate.OPTIONAL && app.isTimeToShowUpdate))
                && BuildConfig.VERSION_NAME == app.lastUpgradeVersionUsed)
        {
            progressBar.visibility = View.INVISIBLE
            // Records the time the update prompt was shown.
            app.lastUpgradeVersionCheckTime = System.currentTimeMillis()

            val builder = AlertDialog.Builder(this)
                .setCancelable(false)
                .setPositiveButton(R.string.go_to_play_store) { _, _ ->
                    goToPlayStore()
                }

            if (update == App.AppUpdate.REQUIRED) {
                builder.setTitle(R.string.update_app)
                    .setMessage(R.string.update_app_message)
            }
            else {
                builder.setTitle(R.string.new_version_available)
                    .setMessage(R.string.new_version_available_message)
                    .setNeutralButton(R.string.remind_me_later) { _, _ ->
                        progressBar.visibility = View.VISIBLE
                        continueFlow(false)
                    }
            }
            builder.show()
        }
        else {
            continueFlow(false)
        }
    }

    private fun fetchAppVersion() {
        checkVersionScope.launch {
            withContext(Dispatchers.IO) {
                val app = application as App
                var version = app.api.versionCheck()
                // A non-empty requirement is stored together with the current version name, so the
                // equality test in checkAppVersion can pass. A null or empty result clears the
                // requirement but leaves lastUpgradeVersionUsed unchanged.
                if (version != null && version.isNotEmpty()) {
                    app.upgradeVersionRequirement = version
                    app.lastUpgradeVersionUsed = BuildConfig.VERSION_NAME
                }
                else {
                    app.upgradeVersionRequirement = ""
                }
            }

            // Runs after withContext returns, back on the main dispatcher, so the dialog and the
            // navigation happen on the UI thread.
            checkAppVersion()
        }
    }

    private fun goToPlayStore() {
        val uri = Uri.parse("market://details?id=" + this.packageName)
        val playStoreIntent = Intent(Intent.ACTION_VIEW, uri)
        playStoreIntent.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                    Intent.FLAG_ACTIVITY_NEW_TASK)

        // If no app handles the market URI, the same page opens through its web URL with the same
        // flags.
        try {
            startActivity(playStoreIntent)
        } catch (e: ActivityNotFoundException) {
            val appUri = Uri.parse("http://play.google.com/store/apps/details?id=" + this.packageName)
            startActivity(Intent(Intent.ACTION_VIEW, appUri).addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                        Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        // The splash finishes after opening the store, so returning to the app does not show it
        // again.
        finish()
    }

    override fun onDestroy() {
        checkVersionScope.cancel()
        loginWithTokenScope.cancel()
        super.onDestroy()
    }

    private fun goToLogin() {
        startActivity<LoginActivity>()
        finish()
    }

    /**
     * Used by the token-login success path, and by continueFlow when credentials are valid.
     */
    fun goToMain() {
        startActivity<MainActivity>()
        finish()
    }
}
