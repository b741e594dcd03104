package info.obvobex.lib.auth.logout

import androidx.fragment.app.FragmentActivity

/**
 * The libraries' screens listen for the app's logout broadcast through the app's receiver.
 */
fun FragmentActivity.registerLogoutReceiver() = info.obvobex.driverapp.logout.registerLogoutReceiver(this)

// Its own JVM name, as the extension above compiles to the same signature
@JvmName("registerLogoutReceiverOf")
fun registerLogoutReceiver(activity: FragmentActivity) = activity.registerLogoutReceiver()
