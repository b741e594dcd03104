/*
 * Dialog callback that asks the system, on behalf of the activity, for the permissions it was
 * given as not yet granted.
 */
package info.obvobex.driverapp.main

import android.content.DialogInterface

import androidx.core.app.ActivityCompat

internal class PermissionRequestClick(
    private val activity: MainActivity,
    private val permissionsNotGranted: Array<String>
) : (DialogInterface) -> Unit {
    /**
     * Request code 1 is passed back to the activity's onRequestPermissionsResult with the outcome.
     */
    override fun invoke(v: DialogInterface) =
        ActivityCompat.requestPermissions(activity, permissionsNotGranted, 1)
}
