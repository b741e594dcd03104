/*
 * Extends ViewPager so that user swipes can be switched off while the pager stays usable, and
 * swaps in a scroller that animates every page change over a fixed 350 ms with deceleration. Swipe
 * state is one flag read on each touch event.
 */
package info.obvobex.formslib.viewPager

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller

import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose swiping can be locked
 */
class SwipeLockViewPager : ViewPager {

    /**
     * Read on every touch event; while false, both interception and handling return false, so
     * touches pass on to the children or parents instead of moving pages.
     */
    private var swipeEnabled = true

    constructor(context: Context) : super(context) {
        setMyScroller()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setMyScroller()
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (swipeEnabled)
            return super.onInterceptTouchEvent(event)
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = if (swipeEnabled) super.onTouchEvent(event) else false

    fun lockSwipe() {
        this.swipeEnabled = false
    }

    fun unlockSwipe() {
        this.swipeEnabled = true
    }

    fun enableSwipe(enabled: Boolean) {
        this.swipeEnabled = enabled
    }

    /**
     * Reflection replaces ViewPager's private mScroller with MyScroller; if the field can't be
     * found or set, the exception is printed and the default scroller stays.
     */
    private fun setMyScroller() {
        try {
            val viewpager = ViewPager::class.java
            val scroller = viewpager.getDeclaredField("mScroller")
            scroller.isAccessible = true
            scroller.set(this, MyScroller(context))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    inner class MyScroller(context: Context) : Scroller(context, DecelerateInterpolator()) {

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // The duration ViewPager asks for is ignored, so each page change takes 350 ms
            // whatever the distance.
            super.startScroll(startX, startY, dx, dy, 350)
        }
    }
}
