/*
 * Holds helpers for the data layer: one converts API job statuses into JobStatusEntity rows, and
 * one merges two LiveData sources into one.
 */
package info.obvobex.driverapp.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

import info.obvobex.apirepository.model.ApiJobStatus

/**
 * Each status gets as its index the position of its id, as a string, within customOrder, or -1 if
 * the id is absent. For example, with customOrder ["7","3"], status id 3 gets index 1.
 */
fun List<ApiJobStatus>.toJobStatusEntities(customOrder: List<String>): List<JobStatusEntity> {
    return map { jobStatus ->
        val index = customOrder.indexOf(jobStatus.id.toString())
        jobStatus.toJobStatusEntity(index)
    }
}

private fun ApiJobStatus.toJobStatusEntity(index: Int): JobStatusEntity =
    JobStatusEntity(id, name, color, workflowRole, index)


fun <T, K, R> LiveData<T>.combineWith(
    liveData: LiveData<K>,
    block: (T?, K?) -> R
): LiveData<R> {
    val result = MediatorLiveData<R>()
    // Either source emitting recomputes the result. The other source's value is passed as it is
    // now, which is null until that source has emitted.
    result.addSource(this) {
        result.value = block(this.value, liveData.value)
    }
    result.addSource(liveData) {
        result.value = block(this.value, liveData.value)
    }
    return result
}
