/*
 * Sends a logout broadcast, which also leaves a Bugsnag breadcrumb, and lets an activity watch for
 * logout through a lifecycle observer.
 */
package info.obvobex.driverapp.logout

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.bugsnag.android.Bugsnag
import info.obvobex.driverapp.app.App

internal const val LOGOUT_ACTION = "info.obvobex.driverapp.logout.LOGOUT"

fun Context.sendLogoutBroadcast() {
    Log.d("LogoutReceiver", "Sending logout request")
    sendBroadcast(Intent(LOGOUT_ACTION))
    Bugsnag.leaveBreadcrumb("AUTOMATIC_LOGOUT")
}

fun FragmentActivity.registerLogoutReceiver() {
    // The application must be App, or this cast throws.
    val app = application as App
    lifecycle.addObserver(LogoutReceiver(app))
}

/**
 * A separate JVM name keeps this from clashing with the extension, which compiles to the same
 * static signature.
 */
@JvmName("registerLogoutReceiverOf")
fun registerLogoutReceiver(activity: FragmentActivity) = activity.registerLogoutReceiver()
