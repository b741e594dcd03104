package info.obvobex.driverapp

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import info.obvobex.driverapp.app.App
import info.obvobex.driverapp.data.AppDb
import info.obvobex.driverapp.network.Api
import info.obvobex.server.FleetServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * The app's process as Android starts it, in the one process Robolectric gives every test: the
 * process-wide instances an earlier test's app left are forgotten, the application gets the
 * process name and the working network Android would give it, and the manifest's androidx.startup
 * provider is created (Robolectric creates no provider), which initialises WorkManager. The app's
 * `server` setting points at [server], whose certificate this JVM trusts.
 */
object AppProcess {

    fun start(server: FleetServer): App {
        forget(WorkManagerImpl::class.java, "sDefaultInstance", "sDelegatedInstance")
        forget(AppInitializer::class.java, "sInstance")
        forget(Trackers::class.java, "sInstance")
        forget(Api::class.java, "mInstance")
        // It keeps the application it was first made with, and hands it to every AndroidViewModel
        forget(ViewModelProvider.AndroidViewModelFactory::class.java, "sInstance")
        // It keeps each authority's folders, which are the test's own
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        AppDb::class.java.getDeclaredField("instance").apply { isAccessible = true }.run {
            (get(null) as AppDb?)?.close()
            set(null, null)
        }

        val app = RuntimeEnvironment.getApplication() as App
        app.applicationInfo.processName = app.packageName
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers
            .filter { it.name == InitializationProvider::class.java.name }
            .forEach {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
            }

        server.trust()
        app.setServer(server.host)
        return app
    }

    /** Logs Dana in and keeps her credentials, as the login screen does */
    fun logIn(app: App) {
        runBlocking(Dispatchers.IO) { app.api.loginWithCredentials("demo", "dana", "dana123") }
        app.client = "demo"
        app.user = "dana"
        app.password = "dana123"
    }

    /** Runs [query] on the app's database off the main thread, where Room refuses it */
    fun <T> App.db(query: AppDb.() -> T): T = runBlocking(Dispatchers.IO) { AppDb.getInstance(this@db).query() }

    /** Waits for what the app does off the main thread, running the main thread's tasks meanwhile */
    fun eventually(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(what, condition())
    }

    /** The exceptions that would end the app while [block] runs: those no one caught on the main thread */
    fun crashesOf(block: () -> Unit): List<Throwable> {
        val crashes = mutableListOf<Throwable>()
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        try { block() } finally { Thread.currentThread().uncaughtExceptionHandler = null }
        return crashes
    }

    private fun forget(owner: Class<*>, vararg fields: String) = fields.forEach {
        owner.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }
}
