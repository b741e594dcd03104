/*
 * Dialog callback that ignores the dialog and calls the activity's logout.
 */
package info.obvobex.driverapp.main

import android.content.DialogInterface

internal class LogoutConfirmListener(private val activity: MainActivity) : (DialogInterface) -> Unit {
    override fun invoke(v: DialogInterface) = activity.logout()
}
