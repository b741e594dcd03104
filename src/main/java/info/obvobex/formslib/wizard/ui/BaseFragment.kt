/*
 * Base for wizard page fragments. On each onCreateView it takes the callback and the permission
 * handler from the host activity, looks up its page by the key stored in its arguments, calls
 * onInitialised, and then inflates the subclass layout. Fragments are created through withKey so
 * the key is present. page, callback and permissionHandler stay unset until onCreateView runs.
 */
package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import info.obvobex.formslib.wizard.model.Page
import org.jetbrains.anko.support.v4.withArguments

abstract class BaseFragment<T : Page> : Fragment() {

    protected lateinit var page: T

    protected lateinit var callback: PageFragmentCallbacks
    protected lateinit var permissionHandler: RequestPermissionHandler

    @LayoutRes
    abstract fun getItemViewId(): Int

    open fun onInitialised() {}

    private fun init() {
        Log.v("FORMS", "BaseFragment init")
        val activity = activity
        // Throws unless the host activity implements both interfaces; a fragment with no activity
        // fails here as well.
        callback = if (activity is PageFragmentCallbacks) activity else throw ClassCastException("Activity must implement PageFragmentCallbacks")
        Log.v("FORMS", "BaseFragment callback is set $activity")
        // Missing arguments or a missing key both end in this exception.
        val key = arguments?.getString(ARG_KEY) ?: throw IllegalArgumentException("ARG_KEY must be provided")
        page = callback.onGetPage(key) as T
        Log.v("FORMS", "BaseFragment page is set $page")
        permissionHandler = if (activity is RequestPermissionHandler) activity else throw ClassCastException("Activity must implement RequestPermissionHandler")
        Log.v("FORMS", "BaseFragment permission handler is set $permissionHandler")

        // Runs after page, callback and permissionHandler are set, so subclasses can use them
        // here.
        onInitialised()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.v("FORMS", "BaseFragment onCreateView")
        init()
        return inflater.inflate(getItemViewId(), container, false)
    }

    companion object {
        const val ARG_KEY = "key"

        // Stores the page key in the fragment's arguments
        inline fun <reified T : Fragment> T.withKey(key: String): T {
            return withArguments(ARG_KEY to key)
        }

        // The extension above has this JVM signature
        @JvmName("withKeyOf")
        inline fun <reified T : Fragment> withKey(fragment: T, key: String): T {
            return fragment.withKey(key)
        }
    }
}
