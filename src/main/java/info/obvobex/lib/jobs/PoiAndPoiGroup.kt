/*
 * Resolves a job's Poi and its group, checking the local repository before asking the server for
 * the Poi.
 */
package info.obvobex.lib.jobs

import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup

internal suspend fun JobActivity.getPoiAndPoiGroupOnIo(job: Job): Pair<Poi?, PoiGroup?> {
    // A job with no server Poi id makes no lookups at all.
    return if (job.poiId == null) {
        Pair(null, null)
    } else {
        var jobPoi: Poi? =
            poisModule.poiRepository.getPoiByIds(localId = job.localPoiId, serverId = job.poiId)
        if (jobPoi == null) {
            // Fetch from server
            jobPoi = poisModule.apiPoiRepository.getSinglePoi(job.poiId)
        }

        // The group comes only from local storage, so a Poi fetched from the server can still be
        // paired with a null group.
        val jobPoiGroup = if (jobPoi == null) null else poisModule.poiGroupRepository.getPoiGroup(
            localId = jobPoi.localGroupId,
            serverId = jobPoi.serverGroupId
        )
        Pair(jobPoi, jobPoiGroup)
    }
}
