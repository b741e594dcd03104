// Stand-in for HMS location's FusedLocationProviderClient (com.huawei.hms, not served): no HMS services here, so no location is ever delivered.
package com.huawei.hms.location

import android.os.Looper

@Suppress("UNUSED_PARAMETER")
class FusedLocationProviderClient internal constructor() {
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
    }

    fun removeLocationUpdates(callback: LocationCallback) {
    }
}
