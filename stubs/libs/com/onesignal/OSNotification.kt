// Stand-in for OneSignal's OSNotification (com.onesignal, not served): the data sent with a notification.
package com.onesignal

import org.json.JSONObject

class OSNotification internal constructor(val additionalData: JSONObject?)
