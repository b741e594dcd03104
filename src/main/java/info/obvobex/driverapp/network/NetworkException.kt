/*
 * Empty class with no members; it is not an exception type.
 */
package info.obvobex.driverapp.network

class NetworkException
