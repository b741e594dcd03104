/*
 * Creates the two POI view models and hands each the repositories read once from PoisModule when
 * the factory is built; any other class gets IllegalArgumentException.
 */
package info.obvobex.lib.pois

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import info.obvobex.lib.pois.api.ApiPoiRepository
import info.obvobex.lib.pois.data.PoiGroupRepository
import info.obvobex.lib.pois.data.PoiRepository
import info.obvobex.lib.pois.ui.CreateOrEditPoiViewModel
import info.obvobex.lib.pois.ui.SelectPoiViewModel

class ViewModelFactory(poisModule: PoisModule) : ViewModelProvider.Factory {

    private val poiRepository: PoiRepository = poisModule.poiRepository
    private val poiGroupRepository: PoiGroupRepository = poisModule.poiGroupRepository
    private val apiPoiRepository: ApiPoiRepository = poisModule.apiPoiRepository

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return when {
            // isAssignableFrom also holds when modelClass is a supertype of the listed class, so
            // asking for ViewModel itself matches this first branch.
            modelClass.isAssignableFrom(SelectPoiViewModel::class.java) ->
                SelectPoiViewModel(poiRepository, poiGroupRepository, apiPoiRepository)
            modelClass.isAssignableFrom(CreateOrEditPoiViewModel::class.java) ->
                CreateOrEditPoiViewModel(apiPoiRepository, poiRepository)
            else -> throw IllegalArgumentException("Unknown view model $modelClass")
        } as T
    }

}
