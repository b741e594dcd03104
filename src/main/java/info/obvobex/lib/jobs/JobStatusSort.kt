/*
 * Orders statuses by workflowRole, and by index within each role.
 */
package info.obvobex.lib.jobs

fun List<JobStatus>.sort(): List<JobStatus> = sortedBy { it.index }
        .groupBy { it.workflowRole }
        .toSortedMap().values.flatten()
