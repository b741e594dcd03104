/*
 * Holds one cargo's volume and weight as mutable doubles, with data-class equality and copying.
 */
package info.obvobex.driverapp.models

data class Cargo(
    var volume: Double,
    var weight: Double
)
