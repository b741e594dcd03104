package info.obvobex.lib.pois.ui

import info.obvobex.lib.pois.models.Poi
import info.obvobex.locationrepository.PlainLocation

/**
 * A row of the place picker's lists.
 */
sealed class Item {
    /** A place; [distance] in whole metres from the location when one is known, 0 inside it. */
    class PoiItem(val poi: Poi, val distance: Int?) : Item()

    /** The location itself, for "any place", with its address when one was found. */
    class AnyPlaceItem(val location: PlainLocation, val address: String?) : Item()
}
