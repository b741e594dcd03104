/*
 * Holds a single permission flag: whether the odometer may be modified.
 */
package info.obvobex.driverapp.models

data class Permissions(
    val modifyOdometer: Boolean
)
