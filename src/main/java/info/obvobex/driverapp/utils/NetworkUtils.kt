/*
 * Reads the active network from the system ConnectivityManager. isConnectedAndHasGoodConnection
 * does the same connected check as isNetworkConnected, then also rejects mobile links whose
 * subtype is in SLOW_MOBILE_TYPES.
 */
package info.obvobex.driverapp.utils

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager

object NetworkUtils {

    fun isNetworkConnected(context: Context): Boolean =
        connectivityManager(context).activeNetworkInfo?.isConnected == true

    /**
     * Connected, and not over a 2G-class mobile link.
     */
    fun isConnectedAndHasGoodConnection(context: Context): Boolean {
        // activeNetworkInfo is null when there is no active network, and then the result is false.
        val info = connectivityManager(context).activeNetworkInfo
        if (info == null || !info.isConnected) {
            return false
        }
        // Any non-mobile type, such as Wi-Fi, passes whatever its subtype. A mobile link fails on
        // EDGE but passes on LTE.
        return info.type != ConnectivityManager.TYPE_MOBILE || info.subtype !in SLOW_MOBILE_TYPES
    }

    private fun connectivityManager(context: Context) =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val SLOW_MOBILE_TYPES = setOf(
        TelephonyManager.NETWORK_TYPE_GPRS,
        TelephonyManager.NETWORK_TYPE_EDGE,
        TelephonyManager.NETWORK_TYPE_CDMA,
        TelephonyManager.NETWORK_TYPE_1xRTT,
        TelephonyManager.NETWORK_TYPE_IDEN,
        TelephonyManager.NETWORK_TYPE_GSM
    )
}
