/*
 * An exception with no message or cause, recognised only by its type.
 */
package info.obvobex.driverapp.network

class DuplicateResponseException : Exception()
