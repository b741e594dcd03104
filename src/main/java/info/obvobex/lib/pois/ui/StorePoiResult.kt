package info.obvobex.lib.pois.ui

import info.obvobex.lib.pois.models.Poi

/**
 * The outcome of storing a place from the editor.
 */
sealed class StorePoiResult {
    class Success(val poi: Poi) : StorePoiResult()

    /** A place with the same name is already stored nearby. */
    object Duplicate : StorePoiResult()

    object Error : StorePoiResult()
}
