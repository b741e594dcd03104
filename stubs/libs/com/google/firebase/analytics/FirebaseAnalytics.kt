// Stand-in for Firebase Analytics (firebase-analytics is not served): logs each event.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics internal constructor() {
    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "logEvent: $name $params")
    }
}
