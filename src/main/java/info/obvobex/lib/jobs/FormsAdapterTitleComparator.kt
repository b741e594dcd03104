/*
 * Orders form pairs by the title of each pair's first element, ignoring the second element.
 */
package info.obvobex.lib.jobs

import info.obvobex.formslib.models.FormSummaryDAO

// SORTING helpers
class FormsAdapterTitleComparator : java.util.Comparator<Pair<FormSummaryDAO, *>> {


    override fun compare(o1: Pair<FormSummaryDAO, *>, o2: Pair<FormSummaryDAO, *>): Int {
        return compareValues(o1.first.title, o2.first.title)
    }


}
