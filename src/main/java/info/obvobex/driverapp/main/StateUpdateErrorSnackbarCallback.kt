/*
 * Snackbar callback that, as soon as the snackbar appears, tells the view model to mark the state
 * update error snackbar as hidden.
 */
package info.obvobex.driverapp.main

import com.google.android.material.snackbar.Snackbar

class StateUpdateErrorSnackbarCallback(private val activity: MainActivity) : Snackbar.Callback() {

    override fun onShown(sb: Snackbar?) {
        activity.mainViewModel.setShowStateUpdateErrorSnackbarAsHidden()
    }
}
