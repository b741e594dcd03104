package info.obvobex.permissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Checks and requests a set of runtime permissions under one request code.
 */
class PermissionUtils(private vararg val permissions: String) {
    private var requestCode = 0

    fun requestCode(requestCode: Int): PermissionUtils {
        this.requestCode = requestCode
        return this
    }

    fun granted(context: Context): Boolean = permissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * When the system advises it, the rationale is shown first and the request follows its OK.
     * The result arrives in the activity's onRequestPermissionsResult.
     */
    fun requestPermission(activity: Activity, @StringRes rationaleRes: Int) {
        if (permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }) {
            AlertDialog.Builder(activity)
                .setMessage(rationaleRes)
                .setPositiveButton(android.R.string.ok) { _, _ -> request(activity) }
                .show()
        } else {
            request(activity)
        }
    }

    /**
     * Calls [callback] only for this request code, with true when every permission was granted.
     */
    fun handleResults(requestCode: Int, grantResults: IntArray, callback: (Boolean) -> Unit) {
        if (requestCode == this.requestCode) {
            callback(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
        }
    }

    private fun request(activity: Activity) {
        ActivityCompat.requestPermissions(activity, arrayOf(*permissions), requestCode)
    }
}
