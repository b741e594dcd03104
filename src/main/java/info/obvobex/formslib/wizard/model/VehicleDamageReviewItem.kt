/*
 * Review entry of kind "vehicle_damage" with an empty value, holding damage lists per string key.
 */
package info.obvobex.formslib.wizard.model

import info.obvobex.formslib.ui.DamageInfo

class VehicleDamageReviewItem(index: Int, title: String?, pageKey: String) :
    ReviewItem(index, title, "", pageKey, "vehicle_damage") {

    var damagesMap: HashMap<String, List<DamageInfo>>? = null
}
