// Stand-in for Bugsnag (com.bugsnag.android): logs what it is given.
package com.bugsnag.android

import android.content.Context
import android.util.Log

/**
 * Each method here only writes to Logcat. The real Bugsnag.start enables error reporting, and the
 * real notify sends the error to Bugsnag.
 */
object Bugsnag {
    private const val TAG = "Bugsnag"

    @JvmStatic
    fun start(context: Context) {
        Log.i(TAG, "start: ${context.packageName}")
    }

    @JvmStatic
    fun setUser(id: String?, email: String?, name: String?) {
        Log.i(TAG, "setUser: id=$id email=$email name=$name")
    }

    @JvmStatic
    fun addMetadata(section: String, key: String, value: Any?) {
        Log.i(TAG, "addMetadata: $section.$key=$value")
    }

    @JvmStatic
    fun clearMetadata(section: String) {
        Log.i(TAG, "clearMetadata: $section")
    }

    @JvmStatic
    fun notify(exception: Throwable) {
        Log.w(TAG, "notify", exception)
    }

    @JvmStatic
    fun leaveBreadcrumb(message: String) = leaveBreadcrumb(message, emptyMap(), BreadcrumbType.MANUAL)

    @JvmStatic
    fun leaveBreadcrumb(message: String, metadata: Map<String, Any?>, type: BreadcrumbType) {
        Log.i(TAG, "breadcrumb [$type] $message $metadata")
    }
}
