/*
 * Pairs an address string with a list of Long poiIds values.
 */
package info.obvobex.driverapp.network

class AddressJson(val address: String, val poiIds: List<Long>)
