/*
 * Response type whose whole payload is a single string.
 */
package info.obvobex.driverapp.network

class AddressResponse(val data: String) : StsaApiResponse()
