/*
 * Forwards each analytics event to Firebase Analytics under its name and bundle. It also writes
 * the same name and bundle to the debug log under the ANALYTICS tag.
 */
package info.obvobex.driverapp.app

import android.util.Log

import com.google.firebase.analytics.FirebaseAnalytics

import info.obvobex.lib.analytics.AnalyticsEvent

class AnalyticsRepository(private val analytics: FirebaseAnalytics) : info.obvobex.lib.analytics.AnalyticsRepository {
    override fun logEvent(event: AnalyticsEvent) {
        analytics.logEvent(event.name, event.bundle)
        Log.d("ANALYTICS", "${event.name} -> ${event.bundle}")
    }
}
