// Stand-in for OneSignal's OSNotificationOpenedResult (com.onesignal, not served): the notification the user opened.
package com.onesignal

class OSNotificationOpenedResult internal constructor(val notification: OSNotification)
