package info.obvobex.lib.pois.ui

import android.content.Context
import android.graphics.Color

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import kotlin.math.log2

/** Metres around the earth at the equator. */
private const val EARTH_CIRCUMFERENCE = 40_075_016.0

/**
 * Bounds of all the points; null when there are none.
 */
internal fun List<LatLng>.bounds(): LatLngBounds? = if (isEmpty()) null else bounds(this)

/**
 * Bounds of all the points; the list must not be empty.
 */
@JvmName("boundsOf") // the extension above has the same JVM signature
internal fun bounds(points: List<LatLng>): LatLngBounds =
    LatLngBounds.builder().apply { points.forEach { include(it) } }.build()

/**
 * The map zoom at which [diameter] metres span one 256 dp map tile at the equator.
 */
internal fun diameterToZoom(diameter: Int): Float = log2(EARTH_CIRCUMFERENCE / diameter).toFloat()

/**
 * A "#RRGGBB" colour, or the [fallbackRes] colour when it doesn't parse.
 */
internal fun parseColor(color: String, context: Context, @ColorRes fallbackRes: Int): Int = try {
    Color.parseColor(color)
} catch (e: IllegalArgumentException) {
    ContextCompat.getColor(context, fallbackRes)
}

/**
 * Runs [block] on the main thread with the result once it is there.
 */
internal fun <T> Deferred<T>.then(block: (T) -> Unit) {
    MainScope().launch { block(await()) }
}

/**
 * Shows the fragment over [containerId]; the back key takes it away again.
 */
internal fun Fragment.show(manager: FragmentManager, containerId: Int, tag: String) {
    manager.beginTransaction()
        .add(containerId, this, tag)
        .addToBackStack(tag)
        .commit()
}

/**
 * Takes away a fragment shown with [show].
 */
internal fun Fragment.dismiss() {
    parentFragmentManager.popBackStack()
}
