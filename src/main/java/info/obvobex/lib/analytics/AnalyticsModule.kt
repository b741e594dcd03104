/*
 * Supplies the repository that analytics events are logged through.
 */
package info.obvobex.lib.analytics

interface AnalyticsModule {
    val analyticsRepository: AnalyticsRepository
}
