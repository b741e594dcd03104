/*
 * Exception that carries only a message, adding no fields or behaviour.
 */
package info.obvobex.driverapp.services

class WarningException(message: String) : Exception(message)
