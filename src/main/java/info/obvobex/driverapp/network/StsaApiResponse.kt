package info.obvobex.driverapp.network

/**
 * The app's replies share the libraries' base: `{"success": …, "errorMsg": …}`.
 */
typealias StsaApiResponse = info.obvobex.lib.auth.StsaApiResponse
