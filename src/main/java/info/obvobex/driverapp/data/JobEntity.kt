/*
 * Defines the Room row for a job, which is also passed between Android components as a Parcelable.
 * Its stored fields feed the derived columns open and scheduledDateTime, while isActive resolves
 * the numeric status through a status map the caller supplies. writeToParcel and
 * CREATOR.createFromParcel must handle the fields in one identical order, since the parcel carries
 * no field names. isExactlyTheSame gives a field comparison that differs from the data class
 * equals, and setLatestLocation converts a platform Location into the stored LatestLocation.
 */
package info.obvobex.driverapp.data

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import info.obvobex.lib.jobs.JobStatus
import info.obvobex.lib.jobs.models.LatestLocation
import info.obvobex.lib.jobs.models.Recurrence
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import org.joda.time.LocalTime

/**
 * The unique index on id stops two rows from sharing a non-null server id, while rows with a null
 * id are not limited by it, since SQLite treats nulls as distinct. A localId of 0 lets Room assign
 * the key on insert. Several properties map to column names that differ from them, such as
 * objective, which is stored as name.
 */
@Entity(tableName = "job", indices = [Index(value = ["id"], unique = true)])
data class JobEntity(
    @PrimaryKey(autoGenerate = true)
    var localId: Long = 0,
    val id: Long? = null,
    val clientId: Long = -1,
    val creationDateTime: LocalDateTime? = null,
    @ColumnInfo(name = "name")
    val objective: String = "",
    val description: String? = null,
    val createdBy: Long = -1,
    var status: Int = 0,
    val assignedUserId: Long? = null,
    @ColumnInfo(name = "startDate")
    var startDay: LocalDate? = null,
    @ColumnInfo(name = "startTime")
    val startDateTime: LocalDateTime? = null,
    val endDateTime: LocalDateTime? = null,
    val poiId: Long? = null,
    @ColumnInfo(name = "poiLocalId")
    val localPoiId: Long? = null,
    val address: String? = null,
    val contactName: String? = null,
    val contactEmail: String? = null,
    val phoneNumber: String? = null,
    var formIds: List<Long>? = null,
    var closedDateTime: LocalDateTime? = null,
    var lastStatusChangeDate: LocalDateTime? = null,
    var latestLocation: LatestLocation? = null,
    @Embedded(prefix = "recurrence")
    val recurrence: Recurrence? = null,
    @ColumnInfo(name = "pendingtransitionrequest")
    var pendingUpdate: Boolean = false,
    var historyEventId: Long = -1,
    val jobTypeId: Long?
) : Parcelable {

    /**
     * Columns that JobsDao's queries read, kept from the fields above: a job is open until it
     * has a closing date, and is scheduled at its start (or at the start of its day) as sortable
     * text, e.g. "2024-03-07 09:30:00", so that a period "2024-03-07" to "2024-03-08" holds the
     * jobs of the 7th. The names of the status and POI are not held here, so they stay null.
     */
    var open: Boolean = true
        get() = closedDateTime == null

    /**
     * Both derived getters ignore their backing field, so assigning open or scheduledDateTime does
     * not change what they return. When only startDay is set, the time part comes out as 00:00:00.
     */
    var scheduledDateTime: String? = null
        get() = (startDateTime ?: startDay?.toLocalDateTime(LocalTime.MIDNIGHT))?.toString("yyyy-MM-dd HH:mm:ss")

    var statusName: String? = null

    var poiName: String? = null

    /**
     * Looks the status up by its Long key in the given map. A status missing from the map counts
     * as inactive, as does one whose isPendingWorkFlow is false.
     */
    fun isActive(statuses: Map<Long, JobStatus>): Boolean {
        return statuses[status.toLong()]?.isPendingWorkFlow ?: false
    }

    /**
     * Compares field by field, with date-times going through isSameAs instead of ==. contactName,
     * contactEmail, latestLocation, recurrence and historyEventId are not compared, so two jobs
     * that differ only in those still match.
     */
    fun isExactlyTheSame(job: JobEntity): Boolean {
        return localId == job.localId &&
                id == job.id &&
                clientId == job.clientId &&
                creationDateTime isSameAs job.creationDateTime &&
                objective == job.objective &&
                description == job.description &&
                createdBy == job.createdBy &&
                status == job.status &&
                assignedUserId == job.assignedUserId &&
                startDay == job.startDay &&
                startDateTime isSameAs job.startDateTime &&
                endDateTime isSameAs job.endDateTime &&
                poiId == job.poiId &&
                localPoiId == job.localPoiId &&
                address == job.address &&
                phoneNumber == job.phoneNumber &&
                formIds == job.formIds &&
                closedDateTime isSameAs job.closedDateTime &&
                pendingUpdate == job.pendingUpdate &&
                lastStatusChangeDate isSameAs job.lastStatusChangeDate &&
                jobTypeId == job.jobTypeId
    }

    /**
     * A null location leaves latestLocation unchanged. The timestamp in milliseconds is divided by
     * 1000 with truncation, so 1699 ms becomes 1 second.
     */
    fun setLatestLocation(location: Location?) {
        location?.let { this.latestLocation = LatestLocation(it.latitude, it.longitude, location.time / 1000L) }
    }

    /**
     * Replaces the generated data class text with four fields only, so logs do not show the rest
     * of the job.
     */
    override fun toString(): String =
        "Job(id=$id, objective='$objective', startDay=$startDay, startDateTime=$startDateTime)"

    /**
     * Each nullable Long is written as a flag int, 0 for null or 1 followed by the value. formIds
     * is written as a flag, then its size, then each id, so listOf(5, 7) gives 1, 2, 5, 7. Joda
     * date values go as Serializable. The properties declared in the body are not written, so
     * statusName and poiName come back null. Adding or moving a field here requires the same
     * change in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(localId)
        if (id == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeLong(id)
        }
        parcel.writeLong(clientId)
        parcel.writeSerializable(creationDateTime)
        parcel.writeString(objective)
        parcel.writeString(description)
        parcel.writeLong(createdBy)
        parcel.writeInt(status)
        if (assignedUserId == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeLong(assignedUserId)
        }
        parcel.writeSerializable(startDay)
        parcel.writeSerializable(startDateTime)
        parcel.writeSerializable(endDateTime)
        if (poiId == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeLong(poiId)
        }
        if (localPoiId == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeLong(localPoiId)
        }
        parcel.writeString(address)
        parcel.writeString(contactName)
        parcel.writeString(contactEmail)
        parcel.writeString(phoneNumber)
        if (formIds == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(formIds!!.size)
            formIds!!.forEach {
                parcel.writeLong(it)
            }
        }
        parcel.writeSerializable(closedDateTime)
        parcel.writeSerializable(lastStatusChangeDate)
        parcel.writeParcelable(latestLocation, flags)
        parcel.writeParcelable(recurrence, flags)
        parcel.writeInt(if (pendingUpdate) 1 else 0)
        parcel.writeLong(historyEventId)
        if (jobTypeId == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeLong(jobTypeId)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        const val JOB_TABLE_NAME = "Job"

        @JvmField
        val CREATOR: Parcelable.Creator<JobEntity> = object : Parcelable.Creator<JobEntity> {
            // Reads in the exact order writeToParcel wrote, relying on Kotlin evaluating the named
            // arguments in the order they appear. objective uses !! because writeToParcel always
            // writes it as a non-null string.
            override fun createFromParcel(parcel: Parcel): JobEntity {
                return JobEntity(
                    localId = parcel.readLong(),
                    id = if (parcel.readInt() == 0) null else parcel.readLong(),
                    clientId = parcel.readLong(),
                    creationDateTime = parcel.readSerializable() as LocalDateTime?,
                    objective = parcel.readString()!!,
                    description = parcel.readString(),
                    createdBy = parcel.readLong(),
                    status = parcel.readInt(),
                    assignedUserId = if (parcel.readInt() == 0) null else parcel.readLong(),
                    startDay = parcel.readSerializable() as LocalDate?,
                    startDateTime = parcel.readSerializable() as LocalDateTime?,
                    endDateTime = parcel.readSerializable() as LocalDateTime?,
                    poiId = if (parcel.readInt() == 0) null else parcel.readLong(),
                    localPoiId = if (parcel.readInt() == 0) null else parcel.readLong(),
                    address = parcel.readString(),
                    contactName = parcel.readString(),
                    contactEmail = parcel.readString(),
                    phoneNumber = parcel.readString(),
                    formIds = if (parcel.readInt() == 0) null else {
                        (0 until parcel.readInt()).map { parcel.readLong() }
                    },
                    closedDateTime = parcel.readSerializable() as LocalDateTime?,
                    lastStatusChangeDate = parcel.readSerializable() as LocalDateTime?,
                    latestLocation = parcel.readParcelable(JobEntity::class.java.classLoader),
                    recurrence = parcel.readParcelable(JobEntity::class.java.classLoader),
                    pendingUpdate = parcel.readInt() != 0,
                    historyEventId = parcel.readLong(),
                    jobTypeId = if (parcel.readInt() == 0) null else parcel.readLong()
                )
            }

            // Returns an array of n nulls for the platform to fill.
            override fun newArray(n: Int): Array<JobEntity?> = arrayOfNulls(n)
        }
    }
}
