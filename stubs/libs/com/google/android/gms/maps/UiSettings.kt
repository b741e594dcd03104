// Stand-in for the Maps SDK's UiSettings (play-services-maps is not served): keeps the settings.
package com.google.android.gms.maps

class UiSettings internal constructor() {
    var isZoomControlsEnabled = true
    var isAllGesturesEnabled = true
}
