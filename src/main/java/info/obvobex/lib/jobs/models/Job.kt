package info.obvobex.lib.jobs.models

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import info.obvobex.lib.jobs.JobStatus
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime

data class Job(
    var localId: Long = 0,
    var id: Long? = null,
    val clientId: Long = -1,
    val creationDateTime: LocalDateTime? = null,
    val objective: String = "",
    val description: String? = null,
    val createdBy: Long = -1,
    var status: Int = STATUS_OPEN,
    val assignedUserId: Long? = null,
    var startDay: LocalDate? = null,
    val startDateTime: LocalDateTime? = null,
    val endDateTime: LocalDateTime? = null,
    val poiId: Long? = null,
    val localPoiId: Long? = null,
    val address: String? = null,
    val contactName: String? = null,
    val contactEmail: String? = null,
    val contactPhone: String? = null,
    var formIds: List<Long> = emptyList(),
    var closedDateTime: LocalDateTime? = null,
    var lastStatusChangeDate: LocalDateTime? = null,
    var latestLocation: LatestLocation? = null,
    val recurrence: Recurrence? = null,
    val jobTypeId: Long?,
) : Parcelable {

    override fun toString(): String {
        return "Job(id=$id, objective='$objective', startDay=$startDay, startDateTime=$startDateTime)"
    }

    fun isActive(statuses: Map<Long, JobStatus>): Boolean {
        // A status missing from the map counts as not active.
        return statuses[status.toLong()]?.isPendingWorkFlow ?: false
    }

    /**
     * latestLocation, recurrence and jobTypeId take no part in this comparison. Timestamps go
     * through isSameAs rather than ==.
     */
    fun isExactlyTheSame(job: Job): Boolean {
        return (localId == job.localId
                && id == job.id
                && clientId == job.clientId
                && isSameAs(creationDateTime, job.creationDateTime)
                && objective == job.objective
                && description == job.description
                && createdBy == job.createdBy
                && status == job.status
                && assignedUserId == job.assignedUserId
                && startDay == job.startDay
                && isSameAs(startDateTime, job.startDateTime)
                && isSameAs(endDateTime, job.endDateTime)
                && poiId == job.poiId
                && localPoiId == job.localPoiId
                && address == job.address
                && contactName == job.contactName
                && contactEmail == job.contactEmail
                && contactPhone == job.contactPhone
                && formIds == job.formIds
                && isSameAs(closedDateTime, job.closedDateTime)
                && isSameAs(lastStatusChangeDate, job.lastStatusChangeDate))
    }

    /**
     * A null location leaves the previous latestLocation in place. Location.time is in
     * milliseconds, so /1000 stores whole seconds.
     */
    fun setLatestLocation(location: Location?) {
        location?.let {
            this.latestLocation = LatestLocation(
                it.latitude,
                it.longitude,
                location.time / 1000)
        }
    }

    fun isRecurrent(): Boolean {
        // Any id above the threshold counts as recurrent, even when recurrence is null.
        if (this.id != null) {
            if (this.id!! > MINIMUM_RECURRENCE_ID) {
                return true
            }
        }
        // Without such an id, both interval and frequency must be present and positive.
        return this.recurrence != null &&
                this.recurrence.interval != null &&
                this.recurrence.interval!! > 0 &&
                this.recurrence.frequency != null &&
                this.recurrence.frequency!! > 0
    }

    /**
     * This job instance could be either a single job (then the real job ID is its
     * own row ID) or an instance of a recurring job. In latter case we must
     * rely on naming conventions for finding the original job ID.
     * */
    fun findOriginalJobId(): Long? {
        // A job with no id yet has no original id, so null is returned.
        return if (this.id == null) {
            this.id
        } else {
            // Ids above the threshold keep only the integer part of id / 1e9. For example,
            // 42000000007 gives 42. Smaller ids are their own original.
            if (this.id!! > MINIMUM_RECURRENCE_ID) {
                val jobId = this.id!! / MINIMUM_RECURRENCE_ID
                jobId.toLong()
            } else {
                this.id
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here must match the constructor arguments in CREATOR.createFromParcel
     * exactly, or every later field is read misaligned.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(localId)
        // Nullable values are written as an int flag, 0 for null and 1 for present, followed by
        // the value only when present.
        if (id == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(id!!)
        }
        parcel.writeLong(clientId)
        parcel.writeSerializable(creationDateTime)
        parcel.writeString(objective)
        parcel.writeString(description)
        parcel.writeLong(createdBy)
        parcel.writeInt(status)
        if (assignedUserId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(assignedUserId)
        }
        parcel.writeSerializable(startDay)
        parcel.writeSerializable(startDateTime)
        parcel.writeSerializable(endDateTime)
        if (poiId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(poiId)
        }
        if (localPoiId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(localPoiId)
        }
        parcel.writeString(address)
        parcel.writeString(contactName)
        parcel.writeString(contactEmail)
        parcel.writeString(contactPhone)
        // The list is written as a size prefix followed by that many longs, which List(readInt())
        // reads back.
        parcel.writeInt(formIds.size)
        formIds.forEach { parcel.writeLong(it) }
        parcel.writeSerializable(closedDateTime)
        parcel.writeSerializable(lastStatusChangeDate)
        if (latestLocation == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // LatestLocation writes its own fields inline and is read back through
            // LatestLocation.CREATOR.
            latestLocation?.writeToParcel(parcel, flags)
        }
        if (recurrence == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            recurrence.writeToParcel(parcel, flags)
        }
        if (jobTypeId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(jobTypeId)
        }
    }

    companion object {
        const val STATUS_OPEN = 0
        const val STATUS_COMPLETED = 1
        const val STATUS_CANCELED = 2
        /**
         * Compared as a Double. The division in findOriginalJobId yields a Double that toLong()
         * truncates.
         */
        private const val MINIMUM_RECURRENCE_ID = 1e9
        @JvmField
        val CREATOR = object : Parcelable.Creator<Job> {
            override fun createFromParcel(parcel: Parcel): Job {
                return Job(
                    parcel.readLong(),
                    if (parcel.readInt() == 0) null else parcel.readLong(),
                    parcel.readLong(),
                    parcel.readSerializable() as LocalDateTime?,
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readLong(),
                    parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readLong(),
                    parcel.readSerializable() as LocalDate?,
                    parcel.readSerializable() as LocalDateTime?,
                    parcel.readSerializable() as LocalDateTime?,
                    if (parcel.readInt() == 0) null else parcel.readLong(),
                    if (parcel.readInt() == 0) null else parcel.readLong(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    List(parcel.readInt()) { parcel.readLong() },
                    parcel.readSerializable() as LocalDateTime?,
                    parcel.readSerializable() as LocalDateTime?,
                    if (parcel.readInt() == 0) null else LatestLocation.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null else Recurrence.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null else parcel.readLong(),
                )
            }

            override fun newArray(size: Int): Array<Job?> {
                return arrayOfNulls(size)
            }
        }
    }
}
