/*
 * Wraps a Poi with its display color, or returns null if the Poi is null; a missing color falls
 * back to a fixed default.
 */
package info.obvobex.lib.jobs.adapters

import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup

data class PoiItem(val poi: Poi, val color: String) {
    companion object {
        fun createOrNull(poi: Poi?, color: String?): PoiItem? {
            return if (poi != null) PoiItem(poi, color ?: "#737f7f") else null
        }
        fun createOrNull(poi: Poi?, group: PoiGroup?): PoiItem? {
            return createOrNull(poi, group?.color)
        }
    }
}
