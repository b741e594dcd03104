/*
 * Body of the getState call, with optional vehicle, driver, cargo, destination, permission and
 * route parts.
 */
package info.obvobex.driverapp.network

import info.obvobex.driverapp.models.Cargo
import info.obvobex.driverapp.models.DestinationPoi
import info.obvobex.driverapp.models.Driver
import info.obvobex.driverapp.models.Permissions
import info.obvobex.driverapp.models.Route
import info.obvobex.driverapp.models.Vehicle

class VehicleStateResponse : StsaApiResponse() {

    inner class Data {
        var vehicle: Vehicle? = null
        var driver: Driver? = null
        var cargo: Cargo? = null
        var destinationPoi: DestinationPoi? = null
        var permissions: Permissions? = null
        var route: Route? = null
    }

    /**
     * The private setter lets outside code only read it, and it and each of its parts may be null.
     */
    var data: Data? = null
        private set

}
