// Stand-in for the Maps SDK's BitmapDescriptor (play-services-maps is not served): names the image of a marker.
package com.google.android.gms.maps.model

import androidx.annotation.DrawableRes

class BitmapDescriptor internal constructor(@DrawableRes val resourceId: Int)
