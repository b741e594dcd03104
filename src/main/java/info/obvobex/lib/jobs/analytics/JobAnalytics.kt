/*
 * Lists the analytics events of the jobs screens: opening, filling, editing and creating a job,
 * its status changes, and which range of days was viewed. Every constant returns a null bundle, so
 * none carries parameters.
 */
package info.obvobex.lib.jobs.analytics

import android.os.Bundle
import info.obvobex.lib.analytics.AnalyticsEvent

object JobAnalytics {
    enum class Event : AnalyticsEvent {
        JOB_OPENED,
        JOB_FORM_FILLED,
        JOB_STATUS_COMPLETED,
        JOB_STATUS_CANCELLED,
        JOB_STATUS_CHANGED,
        JOB_GET_DIRECTIONS_PRESSED,
        JOB_EDITED,
        JOB_CREATED,
        JOBS_PREVIOUS_VIEWED,
        JOBS_TODAY_VIEWED,
        JOBS_TOMORROW_VIEWED,
        JOBS_NEXT_2_WEEKS_VIEWED,
        JOBS_WITHOUT_DATE_VIEWED;

        override val bundle: Bundle?
            get() = null
    }
}
