// Stand-in for Anko (org.jetbrains.anko): Fragment arguments and the ViewPager page listener.
package org.jetbrains.anko.support.v4

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import org.jetbrains.anko.internals.bundleOf

fun <T : Fragment> T.withArguments(vararg params: Pair<String, Any?>): T {
    arguments = bundleOf(params)
    return this
}

fun ViewPager.onPageChangeListener(init: __ViewPager_OnPageChangeListener.() -> Unit) {
    addOnPageChangeListener(__ViewPager_OnPageChangeListener().apply(init))
}

class __ViewPager_OnPageChangeListener : ViewPager.OnPageChangeListener {
    private var _onPageSelected: ((Int) -> Unit)? = null

    fun onPageSelected(listener: (Int) -> Unit) {
        _onPageSelected = listener
    }

    override fun onPageSelected(position: Int) {
        _onPageSelected?.invoke(position)
    }

    /**
     * Only onPageSelected can take a handler here, whereas Anko's listener also lets
     * onPageScrolled and onPageScrollStateChanged handlers be set.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}
}
