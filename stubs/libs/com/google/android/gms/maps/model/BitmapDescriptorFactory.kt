// Stand-in for the Maps SDK's BitmapDescriptorFactory (play-services-maps is not served).
package com.google.android.gms.maps.model

import androidx.annotation.DrawableRes

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromResource(@DrawableRes resourceId: Int) = BitmapDescriptor(resourceId)
}
