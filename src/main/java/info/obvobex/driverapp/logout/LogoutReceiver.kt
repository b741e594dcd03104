package info.obvobex.driverapp.logout

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import info.obvobex.driverapp.SplashActivity
import info.obvobex.driverapp.app.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.intentFor

class LogoutReceiver(val app: App) : BroadcastReceiver(), LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun registerBroadcastReceiver() {
        Log.d("LogoutReceiver", "Registering logout receiver")
        // Not exported: only the app itself sends it. The flag exists from API 33; before it, the
        // manifest's signature permission, which only this app holds, stands in (as
        // ContextCompat.registerReceiver does, which androidx.core 1.6 lacks).
        val filter = IntentFilter(LOGOUT_ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            app.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
        else app.registerReceiver(this, filter, "${app.packageName}.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun disconnectListener() {
        Log.d("LogoutReceiver", "Unregistering logout receiver")
        this.app.unregisterReceiver(this)
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("LogoutReceiver", "Received logout request, processing...")

        MainScope().launch {
            withContext(Dispatchers.IO) {
                LogoutRepository(app).logout()
            }
            // Restart from the splash screen with a fresh task
            app.startActivity(app.intentFor<SplashActivity>().apply {
                this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                this.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                this.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            })
        }
    }
}
