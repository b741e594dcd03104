/*
 * Declares an exception that carries only a message and no extra state.
 */
package info.obvobex.driverapp.services

class CriticalErrorException(message: String): Exception(message)
