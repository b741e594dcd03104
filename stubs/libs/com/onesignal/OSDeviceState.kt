// Stand-in for OneSignal's OSDeviceState (com.onesignal, not served).
package com.onesignal

class OSDeviceState internal constructor(val userId: String?)
