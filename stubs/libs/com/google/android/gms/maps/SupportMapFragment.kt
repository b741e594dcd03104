// Stand-in for the Maps SDK's SupportMapFragment (play-services-maps is not served): a fragment with a blank view whose GoogleMap keeps what is added.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.Fragment

class SupportMapFragment : Fragment() {
    private var map: GoogleMap? = null
    private val pendingCallbacks = ArrayList<OnMapReadyCallback>()
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val map = map ?: GoogleMap().also { map = it }
        pendingCallbacks.forEach { deliver(it, map) }
        pendingCallbacks.clear()
    }

    /** Answers on the main thread once the view exists, never inside this call (as the SDK does). */
    fun getMapAsync(callback: OnMapReadyCallback) {
        val map = map
        if (map != null && view != null) deliver(callback, map) else pendingCallbacks.add(callback)
    }

    private fun deliver(callback: OnMapReadyCallback, map: GoogleMap) {
        handler.post { callback.onMapReady(map) }
    }
}
