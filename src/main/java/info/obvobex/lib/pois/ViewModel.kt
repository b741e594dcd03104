/*
 * Reified helpers get a view model through a ViewModelFactory built from the application cast to
 * PoisModule, scoped to an activity or a fragment. The cast throws ClassCastException when the
 * application does not implement PoisModule.
 */
package info.obvobex.lib.pois

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProviders

inline fun <reified T : ViewModel> FragmentActivity.getViewModel(): T {
    val module = application as PoisModule
    return ViewModelProviders.of(this, ViewModelFactory(module)).get(T::class.java)
}

inline fun <reified T : ViewModel> Fragment.getViewModel(): T {
    if (activity == null) throw IllegalArgumentException("getViewModel has to be called after fragment is attached to activity")
    val module = activity!!.application as PoisModule
    return ViewModelProviders.of(this, ViewModelFactory(module)).get(T::class.java)
}

/**
 * Scoped to the given activity, so its fragments calling this share one instance.
 */
inline fun <reified T : ViewModel> getActivityViewModel(activity: FragmentActivity): T {
    val module = activity.application as PoisModule
    return ViewModelProviders.of(activity, ViewModelFactory(module)).get(T::class.java)
}
