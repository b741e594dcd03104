/*
 * The orders the jobs list can be sorted in.
 */
package info.obvobex.lib.jobs.models

enum class SortingOption {
    HOUR, DISTANCE, STATUS
}
