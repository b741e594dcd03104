/*
 * Suspending extension that logs out through a LogoutRepository built from the application cast to
 * App.
 */
package info.obvobex.driverapp.main

import info.obvobex.driverapp.app.App
import info.obvobex.driverapp.logout.LogoutRepository

internal suspend fun MainActivity.runLogout() {
    LogoutRepository(application as App).logout()
}
