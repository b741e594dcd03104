/*
 * Click handler that asks the activity's view model to retry its last status update.
 */
package info.obvobex.driverapp.main

import android.view.View

internal class RetryStatusUpdateClick(private val activity: MainActivity) : (View) -> Unit {
    override fun invoke(v: View) = activity.mainViewModel.retryLastStatusUpdate()
}
