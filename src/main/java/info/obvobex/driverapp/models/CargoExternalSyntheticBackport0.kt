/*
 * Declares an empty class that has no fields, methods or behaviour.
 */
package info.obvobex.driverapp.models

class CargoExternalSyntheticBackport0
