package info.obvobex.lib.jobs

import android.view.View

internal object FormClickHandler : (View) -> Unit {
    override fun invoke(it: View) {
        // Clicks are intentionally ignored
    }
}
