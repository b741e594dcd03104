// Stand-in for StickyHeaders' StickyLayoutManager (com.brandongogetap:stickyheaders is not served): a vertical list whose header rows stay in line (they do not float) and are raised when asked.
package com.brandongogetap.stickyheaders

import android.content.Context
import android.view.View

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.brandongogetap.stickyheaders.exposed.StickyHeader
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler

class StickyLayoutManager(
    context: Context,
    private val headerHandler: StickyHeaderHandler
) : LinearLayoutManager(context) {

    private val headerElevation = 5 * context.resources.displayMetrics.density
    private var elevateHeaders = false

    fun elevateHeaders(elevateHeaders: Boolean) {
        this.elevateHeaders = elevateHeaders
        requestLayout()
    }

    // Each row passes here as it is laid out or scrolled in; header rows get the elevation.
    override fun addView(child: View, index: Int) {
        super.addView(child, index)
        if (elevateHeaders && headerHandler.getAdapterData().getOrNull(getPosition(child)) is StickyHeader) {
            ViewCompat.setElevation(child, headerElevation)
        }
    }
}
