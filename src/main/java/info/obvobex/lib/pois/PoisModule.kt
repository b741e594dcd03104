/*
 * The Application implements this; the view model helpers cast the application to it, and the
 * factory takes its three repositories.
 */
package info.obvobex.lib.pois

import android.location.Location
import info.obvobex.lib.pois.api.ApiPoiRepository
import info.obvobex.lib.pois.data.PoiGroupRepository
import info.obvobex.lib.pois.data.PoiRepository

interface PoisModule {
    val poiRepository: PoiRepository
    val poiGroupRepository: PoiGroupRepository
    val apiPoiRepository: ApiPoiRepository
    val lastLocation: Location?
    val mapType: Int
}
