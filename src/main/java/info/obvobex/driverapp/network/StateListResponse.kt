/*
 * Read-only nullable list of State in data, set to null in code.
 */
package info.obvobex.driverapp.network

import info.obvobex.driverapp.models.State

class StateListResponse : StsaApiResponse() {
    val data: List<State>? = null
}
