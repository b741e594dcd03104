/*
 * Looks up a job's poi and that poi's group through the activity's pois module, the same way the
 * list resolves them, and returns both as nullable values.
 */
package info.obvobex.lib.jobs

import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup

internal suspend fun loadPoiAndGroup(activity: NewJobActivity, job: Job): Pair<Poi?, PoiGroup?> {
    val poi =
        activity.poisModule.poiRepository.getPoiByIds(job.localPoiId, job.poiId)
    val group = activity.poisModule.poiGroupRepository.getPoiGroup(
        poi?.localGroupId,
        poi?.serverGroupId
    )
    return poi to group
}
