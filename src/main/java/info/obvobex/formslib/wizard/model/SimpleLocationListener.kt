package info.obvobex.formslib.wizard.model

import android.location.Location

/**
 * Receives the fixes the host activity gets for a GPS page.
 */
interface SimpleLocationListener {
    fun onLocationChanged(location: Location?)
    fun permissionNotGranted()
}
