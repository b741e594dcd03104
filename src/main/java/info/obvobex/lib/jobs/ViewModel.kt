/*
 * Extension helpers that fetch a view model from ViewModelProvider, picking both the owner whose
 * store keeps the instance and the factory that builds it. A JobActivity gets JobViewModelFactory
 * with a job id and optional form ids. Activities and fragments otherwise get ViewModelFactory.
 * The provider hands back an instance already in the store, so arguments only matter on first
 * creation.
 */
package info.obvobex.lib.jobs

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

inline fun <reified T : ViewModel> JobActivity.getViewModel(jobLocalId: Long, formIds: List<Long>? = null) = run {
    ViewModelProvider(
        this,
        JobViewModelFactory(application, jobLocalId, formIds)
    ).get(T::class.java)
}

inline fun <reified T : ViewModel> FragmentActivity.getViewModel() = run {
        ViewModelProvider(
            this,
            ViewModelFactory(application)
        ).get(T::class.java)
    }

inline fun <reified T : ViewModel> Fragment.getViewModel(startDate: String? = null, endDate: String? = null) = run {
    // Before attach the activity is null, so this gives a clear error instead of the
    // NullPointerException that activity!! below would throw.
    if (activity == null) {
        throw IllegalArgumentException("getViewModel has to be called after fragment is attached to activity")
    }
    ViewModelProvider(
        this,
        ViewModelFactory(activity!!.application, startDate, endDate)
    ).get(T::class.java)
}

/**
 * Scoped to the given activity's store rather than the caller's.
 */
private inline fun <reified T : ViewModel> getActivityViewModel(activity: FragmentActivity) = run {
    ViewModelProvider(
        activity,
        ViewModelFactory(activity.application)
    ).get(T::class.java)
}
