// Stand-in for Branch (io.branch.referral, not served): a session's referring parameters are the query parameters of the link that opened the activity.
package io.branch.referral

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper

import org.json.JSONObject

class Branch private constructor() {

    fun interface BranchReferralInitListener {
        fun onInitFinished(referringParams: JSONObject?, error: BranchError?)
    }

    /** Answers on the main thread, after this call returns, as the SDK does. */
    @Suppress("UNUSED_PARAMETER")
    fun initSession(callback: BranchReferralInitListener?, data: Uri?, activity: Activity?) {
        val params = JSONObject()
        data?.takeIf { it.isHierarchical }?.let { uri ->
            for (name in uri.queryParameterNames) {
                params.put(name, uri.getQueryParameter(name))
            }
        }
        if (params.length() > 0) params.put("+clicked_branch_link", true)
        Handler(Looper.getMainLooper()).post { callback?.onInitFinished(params, null) }
    }

    companion object {
        private var instance: Branch? = null

        @JvmStatic
        fun getAutoInstance(@Suppress("UNUSED_PARAMETER") context: Context): Branch =
            instance ?: Branch().also { instance = it }

        @JvmStatic
        fun getInstance(): Branch = checkNotNull(instance) { "Branch.getAutoInstance was not called" }
    }
}
