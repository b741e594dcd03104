/*
 * Stores the jobs-modify preference, then rebuilds the options menu to reflect it.
 */
package info.obvobex.lib.jobs

internal fun JobActivity.applyJobsEditPermission() {
    hasJobsEditPermission = authApiClient.stsaPrefs.jobsModify

    invalidateOptionsMenu()
}
