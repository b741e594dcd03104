package info.obvobex.formslib.wizard.ui

import info.obvobex.formslib.wizard.model.RequestPermissionListener

/**
 * Implemented by the host activity: checks and asks for runtime permissions and hands the results
 * on to the listener set last.
 */
interface RequestPermissionHandler {
    fun setRequestPermissionListener(listener: RequestPermissionListener?)
    fun hasPermission(permission: String): Boolean
    fun requestPermission(permissions: Array<String>, requestCode: Int)
}
