// Stand-in for the Maps SDK's MapsInitializer (play-services-maps is not served): nothing to load; answers the callback with the renderer asked for.
package com.google.android.gms.maps

import android.content.Context

object MapsInitializer {
    enum class Renderer { LATEST }

    @JvmStatic
    fun initialize(@Suppress("UNUSED_PARAMETER") context: Context, preferredRenderer: Renderer?, callback: OnMapsSdkInitializedCallback?) {
        callback?.onMapsSdkInitialized(preferredRenderer ?: Renderer.LATEST)
    }
}
