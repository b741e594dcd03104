/*
 * A named analytics event with optional parameters in a Bundle.
 */
package info.obvobex.lib.analytics

import android.os.Bundle

interface AnalyticsEvent {
    val name: String
    val bundle: Bundle?
}
