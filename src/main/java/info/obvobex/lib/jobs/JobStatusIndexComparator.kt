/*
 * Orders job statuses by ascending index, ignoring id, name and role.
 */
package info.obvobex.lib.jobs

class JobStatusIndexComparator : java.util.Comparator<JobStatus> {

    override fun compare(o1: JobStatus, o2: JobStatus): Int {
        return compareValues(o1.index, o2.index)
    }


}
