// Stand-in for HMS location's LocationRequest (com.huawei.hms, not served): nothing is requested here, so the settings are not kept.
package com.huawei.hms.location

@Suppress("UNUSED_PARAMETER")
class LocationRequest {
    fun setInterval(millis: Long) = this

    fun setFastestInterval(millis: Long) = this

    fun setPriority(priority: Int) = this

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
    }
}
