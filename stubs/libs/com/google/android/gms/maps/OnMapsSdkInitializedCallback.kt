// Stand-in for the Maps SDK's OnMapsSdkInitializedCallback (play-services-maps is not served).
package com.google.android.gms.maps

fun interface OnMapsSdkInitializedCallback {
    fun onMapsSdkInitialized(renderer: MapsInitializer.Renderer)
}
