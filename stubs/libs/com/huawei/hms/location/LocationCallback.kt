// Stand-in for HMS location's LocationCallback (com.huawei.hms, not served).
package com.huawei.hms.location

open class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult?) {
    }
}
