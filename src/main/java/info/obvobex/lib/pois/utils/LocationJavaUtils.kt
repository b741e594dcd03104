package info.obvobex.lib.pois.utils

import info.obvobex.locationrepository.LocationUtils

/**
 * The POI library's name for the distance and bearing helper.
 */
typealias LocationJavaUtils = LocationUtils
