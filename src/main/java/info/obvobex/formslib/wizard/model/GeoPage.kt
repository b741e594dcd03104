/*
 * Wizard page for a location answer that also carries limits set through its setters: a maximum
 * accuracy error and optional lists of POI ids, POI group ids and map areas. The fragment it
 * creates reads the page by its key, and clone carries all four limits over to the copy.
 */
package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLngBounds
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.GeoFragment

/**
 * The driver's location, stored as "lat,lon,accuracy". Without a validation any fix is accepted.
 */
class GeoPage(callbacks: ModelCallbacks, question: QuestionDef) : Page(callbacks, question) {

    /**
     * Stays Int.MAX_VALUE unless setGpsError is called.
     */
    private var mGpsMaxError = Int.MAX_VALUE
    private var mPoisIds: ArrayList<Long>? = null
    private var mPoiGroupsIds: ArrayList<Long>? = null
    private var mAreas: ArrayList<LatLngBounds>? = null

    /** Largest accepted accuracy radius, in metres */
    val gpsMaxError: Int
        get() = mGpsMaxError
    val poisIds: ArrayList<Long>?
        get() = mPoisIds
    val poiGroupsIds: ArrayList<Long>?
        get() = mPoiGroupsIds
    val areas: ArrayList<LatLngBounds>?
        get() = mAreas

    fun setGpsError(gpsError: Int) {
        mGpsMaxError = gpsError
    }

    fun setPoisIds(poisIds: ArrayList<Long>) {
        mPoisIds = poisIds
    }

    fun setPoiGroupsIds(poiGroupsIds: ArrayList<Long>) {
        mPoiGroupsIds = poiGroupsIds
    }

    fun setAreas(areas: ArrayList<LatLngBounds>) {
        mAreas = areas
    }

    override fun createFragment(): Fragment {
        return GeoFragment.create(key)
    }

    override fun clone(): Page {
        val clone = GeoPage(mCallbacks, mQuestion)
        clone.mGpsMaxError = mGpsMaxError
        // The lists are shared with the copy rather than duplicated, so a change to one list shows
        // in both pages.
        clone.mPoisIds = mPoisIds
        clone.mPoiGroupsIds = mPoiGroupsIds
        clone.mAreas = mAreas
        return clone
    }
}
