// Stand-in for Firebase Analytics' ktx extension (firebase-analytics-ktx is not served): one FirebaseAnalytics for the app.
package com.google.firebase.analytics.ktx

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

private val instance by lazy { FirebaseAnalytics() }

val Firebase.analytics: FirebaseAnalytics
    get() = instance
