/*
 * Takes analytics events to log, each with its name and bundle.
 */
package info.obvobex.lib.analytics

interface AnalyticsRepository {
    fun logEvent(event: AnalyticsEvent)
}
