/*
 * Sorts form pairs by first-element title, and the second element never affects the order.
 */
package info.obvobex.lib.jobs

import info.obvobex.formslib.models.FormSummaryDAO

class FormsSortByTitleComparator : Comparator<Pair<FormSummaryDAO, *>> {
    override fun compare(o1: Pair<FormSummaryDAO, *>, o2: Pair<FormSummaryDAO, *>): Int {
        return compareValues(o1.first.title, o2.first.title)
    }
}
