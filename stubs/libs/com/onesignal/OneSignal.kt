// Stand-in for OneSignal (com.onesignal, not served): keeps the app id and a device id, and hands opened notifications to the handler.
package com.onesignal

import android.content.Context

import org.json.JSONObject

import java.util.UUID

object OneSignal {
    private const val PREFS = "OneSignal"
    private const val PREF_USER_ID = "user_id"

    private var appId: String? = null
    private var userId: String? = null
    private var notificationOpenedHandler: OSNotificationOpenedHandler? = null

    fun interface OSNotificationOpenedHandler {
        fun notificationOpened(result: OSNotificationOpenedResult)
    }

    /** The device id is made once and kept in the app's preferences. */
    @JvmStatic
    fun initWithContext(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        userId = prefs.getString(PREF_USER_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(PREF_USER_ID, it).apply() }
    }

    @JvmStatic
    fun setAppId(appId: String) {
        this.appId = appId
    }

    @JvmStatic
    fun setNotificationOpenedHandler(handler: OSNotificationOpenedHandler?) {
        notificationOpenedHandler = handler
    }

    /** Null before initWithContext; the device has a user id once the app id is set. */
    @JvmStatic
    fun getDeviceState(): OSDeviceState? = userId?.let { OSDeviceState(it.takeIf { appId != null }) }

    /** The user opens a notification carrying [additionalData] (for tests). */
    @JvmStatic
    fun performNotificationOpened(additionalData: JSONObject?) {
        notificationOpenedHandler?.notificationOpened(OSNotificationOpenedResult(OSNotification(additionalData)))
    }
}
