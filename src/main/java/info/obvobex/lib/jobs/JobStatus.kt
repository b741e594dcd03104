/*
 * Describes a job status with a display name, color string, workflow role and sort index, and is
 * Parcelable so it can be passed in Intents or Bundles. The role drives the workflow flags:
 * completed and cancelled count as end states, and pending is the open state. The companion builds
 * the three built-in statuses from string resources, and each gets the same number, 0, 1 or 2, as
 * its id, role and index.
 */
package info.obvobex.lib.jobs

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

data class JobStatus(
    val id: Long, val name: String, val color: String, val workflowRole: Int, val index: Int
) : Parcelable {

    /**
     * True for the completed or cancelled roles, and any other role value, including an unknown
     * one, is not an end state.
     */
    val isEndWorkFlow: Boolean
        get() = workflowRole == COMPLETED_ROLE || workflowRole == CANCELLED_ROLE

    val isCompletionWorkFlow: Boolean
        get() = workflowRole == COMPLETED_ROLE

    val isCancellationWorkFlow: Boolean
        get() = workflowRole == CANCELLED_ROLE

    val isPendingWorkFlow: Boolean
        get() = workflowRole == PENDING_ROLE

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here must match the read order in createFromParcel exactly, because a Parcel
     * stores no field names.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(name)
        parcel.writeString(color)
        parcel.writeInt(workflowRole)
        parcel.writeInt(index)
    }

    companion object {
        const val PENDING_ROLE = 0
        const val COMPLETED_ROLE = 1
        const val CANCELLED_ROLE = 2

        @JvmField
        val CREATOR: Parcelable.Creator<JobStatus> = object : Parcelable.Creator<JobStatus> {
            override fun createFromParcel(parcel: Parcel): JobStatus {
                return JobStatus(
                    parcel.readLong(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<JobStatus?> {
                return arrayOfNulls(size)
            }
        }

        fun pending(context: Context): JobStatus {
            val pendingName = context.getString(R.string.pending_singular)
            val pendingColor = context.getString(R.string.pending_yellow_str)
            return JobStatus(0L, pendingName, pendingColor, PENDING_ROLE, 0)
        }

        fun completed(context: Context): JobStatus {
            val completedName = context.getString(R.string.completed_f)
            val completedColor = context.getString(R.string.completed_green_str)
            return JobStatus(1L, completedName, completedColor, COMPLETED_ROLE, 1)
        }

        fun cancelled(context: Context): JobStatus {
            val cancelledName = context.getString(R.string.cancelled_f)
            val cancelledColor = context.getString(R.string.cancelled_gray_str)
            return JobStatus(2L, cancelledName, cancelledColor, CANCELLED_ROLE, 2)
        }

    }
}
