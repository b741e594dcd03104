/*
 * Extends StsaApiResponse with one non-null Poi as its data.
 */
package info.obvobex.driverapp.network

import info.obvobex.lib.pois.models.Poi

class SinglePoiResponse(val data: Poi) : StsaApiResponse()
