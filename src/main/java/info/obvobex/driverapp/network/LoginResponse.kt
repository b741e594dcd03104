/*
 * StsaApiResponse with a mutable HTTP code, 0 by default and after caught exceptions.
 */
package info.obvobex.driverapp.network

class LoginResponse(var code: Int = 0) : StsaApiResponse()  // HTTP CODE
