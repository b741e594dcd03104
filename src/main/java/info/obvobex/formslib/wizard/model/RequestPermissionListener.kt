package info.obvobex.formslib.wizard.model

/**
 * Receives the permission results the host activity hands on.
 */
interface RequestPermissionListener {
    fun onRequestPermission(requestCode: Int, permissions: Array<String>, grantResults: IntArray)
}
