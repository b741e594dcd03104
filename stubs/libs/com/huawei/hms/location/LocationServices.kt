// Stand-in for HMS location's LocationServices (com.huawei.hms, not served): there are no HMS services on this device.
package com.huawei.hms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(@Suppress("UNUSED_PARAMETER") context: Context) = FusedLocationProviderClient()
}
