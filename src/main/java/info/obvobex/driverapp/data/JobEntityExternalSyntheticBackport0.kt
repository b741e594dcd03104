/*
 * Declares an empty class with no fields, methods or behavior.
 */
package info.obvobex.driverapp.data

class JobEntityExternalSyntheticBackport0
