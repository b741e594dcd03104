/*
 * Maps an app Vehicle to the refuels library's Vehicle, turning null make and model into empty
 * strings and passing 1 as the fourth argument.
 */
package info.obvobex.driverapp.main

import info.obvobex.driverapp.models.Vehicle
import info.obvobex.lib.refuels.models.Vehicle as RefuelVehicle

fun Vehicle.toRefuelVehicle() = RefuelVehicle(
    id,
    description,
    licensePlate,
    1,
    photoUrl,
    make ?: "",
    model ?: ""
)
