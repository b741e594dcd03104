/*
 * Defines a job record and converts it to and from the API model, Android parcels and epoch
 * values. ApiJob.toJob reads UTC date and time text and makes local-zone values. Job.toApiJob
 * turns local values back into UTC, splitting the start into a date, a time and a length in
 * seconds. As a Parcel, a Job is written by writeToParcel and rebuilt by CREATOR, and the two must
 * handle the same fields in the same order. An id above MINIMUM_RECURRENCE_ID marks an instance of
 * a recurring job, and dividing that id gives back the original job's id.
 */
package info.obvobex.lib.jobs.models

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import info.obvobex.lib.jobs.JobStatus
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import info.obvobex.apirepository.model.ApiJob
import info.obvobex.apirepository.model.ApiLatestLocation
import org.joda.time.DateTimeZone
import org.joda.time.Duration
import org.joda.time.Instant
import org.joda.time.LocalTime
import org.joda.time.Seconds
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

/**
 * localId, id, status, startDay, formIds, closedDateTime, lastStatusChangeDate and latestLocation
 * are var, so callers can change them in place. The other fields are set only through the
 * constructor.
 */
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

    /**
     * Overrides the data class toString so that only these four fields appear in the text.
     */
    override fun toString(): String {
        return "Job(id=$id, objective='$objective', startDay=$startDay, startDateTime=$startDateTime)"
    }

    /**
     * Looks up the numeric status in the given map. A status with no entry in the map counts as
     * not active.
     */
    fun isActive(statuses: Map<Long, JobStatus>): Boolean {
        return statuses[status.toLong()]?.isPendingWorkFlow ?: false
    }

    /**
     * Compares each field except latestLocation, recurrence and jobTypeId. Those three can differ
     * and this still returns true, unlike the data class equals.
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
     * A null location leaves latestLocation as it was. Location.time is in milliseconds and is
     * stored in seconds, so 5_500 ms becomes 5.
     */
    fun setLatestLocation(location: Location?) {
        location?.let {
            this.latestLocation = LatestLocation(
                it.latitude,
                it.longitude,
                location.time / 1000)
        }
    }

    /**
     * An id above MINIMUM_RECURRENCE_ID counts as recurrent even without a recurrence. Otherwise
     * the interval and the frequency must both be present and greater than zero.
     */
    fun isRecurrent(): Boolean {
        if (this.id != null) {
            if (this.id!! > MINIMUM_RECURRENCE_ID) {
                return true
            }
        }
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
        // A null id gives null back.
        return if (this.id == null) {
            this.id
        } else {
            // The Long is compared with the Double constant numerically. The division gives a
            // Double that toLong cuts toward zero, so 3_000_000_005 / 1e9 = 3.000000005 becomes 3.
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
     * Each nullable number is written as an int flag, 0 for null and 1 for present, followed by
     * the value only when present. createFromParcel reads the same flag before each of these
     * values.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(localId)
        if (id == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(id!!)
        }
        parcel.writeLong(clientId)
        // The date and time fields go through Java serialization, so readSerializable returns them
        // and they only need a cast.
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
        // The size is written first so the reader knows how many longs follow. An empty list
        // writes only 0.
        parcel.writeInt(formIds.size)
        formIds.forEach { parcel.writeLong(it) }
        parcel.writeSerializable(closedDateTime)
        parcel.writeSerializable(lastStatusChangeDate)
        if (latestLocation == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The location writes its own fields straight into this parcel, and
            // LatestLocation.CREATOR reads them back from the same position.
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
         * Ids above this value count as recurring instances, and dividing by it gives the parent
         * id.
         */
        private const val MINIMUM_RECURRENCE_ID = 1e9
        @JvmField
        val CREATOR = object : Parcelable.Creator<Job> {
            override fun createFromParcel(parcel: Parcel): Job {
                // The arguments are read in the exact order writeToParcel wrote them. Moving any
                // write or read shifts every value after it. objective is asserted non-null
                // because it was written from a non-null String.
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

/**
 * Both helpers use plain equality. Two nulls count as the same, but a null and a value do not.
 */
fun LocalDateTime.isSameAs(other: LocalDateTime) = this == other

@JvmName("isSameAsNullable")
fun isSameAs(first: LocalDateTime?, second: LocalDateTime?) = first == second

fun Job.toApiJob(): ApiJob {
	// startDateTime is treated as local wall time and shifted to UTC before being split. The
	// shifted copy hides the property here, so the duration below uses this.startDateTime, which
	// is still local.
	val startDateTime = this.startDateTime?.convertToUTC()
	// With no start time, the date comes from startDay and the time is null. The duration is the
	// number of seconds from start to end, so 09:00 to 10:30 gives 5400. closedDateTime is sent as
	// epoch seconds.
	return ApiJob(
		id,
		clientId,
		creationDateTime?.toString(
			DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ssZ")
		),
		objective,
		description,
		createdBy,
		status,
		assignedUserId,
		startDateTime?.toString("yyyy-MM-dd") ?: startDay?.toString(
			"yyyy-MM-dd"
		),
		startDateTime?.toString("HH:mm:ss"),
		if (this.startDateTime != null && endDateTime != null) Seconds.secondsBetween(
			this.startDateTime,
			endDateTime
		).seconds else null,
		poiId,
		address,
		contactName,
		contactEmail,
		contactPhone,
		formIds,
		closedDateTime?.convertToUTC()?.toEpoch(),
		lastStatusChangeDate?.convertToUTC()?.toString(
			DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ssZ")
		) ?: "",
		latestLocation?.toApiLatestLocation(),
		recurrence?.frequency.toString(),
		recurrence?.interval.toString(),
		recurrence?.endDate?.toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ssZ")) ?: "",
		recurrence?.exceptions,
		jobTypeId
	)
}

/**
 * @receiver LatestLocation?
 * @return LatestLocation model for API
 */
fun LatestLocation?.toApiLatestLocation(): ApiLatestLocation? = if (this == null) null else ApiLatestLocation(
	latitude,
	longitude,
	timestamp
)

/**
 * @receiver Int? number of seconds
 * @return Duration of that many seconds
 */
fun Int?.toJodaDuration(): Duration = Duration((this ?: 0) * 1000L)

/**
 * @receiver JodaTime in the default zone
 * @return JodaTime converted to UTC
 */
fun LocalDateTime.convertToUTC(): LocalDateTime =
	toDateTime(DateTimeZone.getDefault())
		.withZone(DateTimeZone.UTC)
		.toLocalDateTime()

/**
 * @receiver JodaTime
 * @return JodaTime from UTC
 */
fun LocalDateTime.convertToLocalZone(): LocalDateTime =
	this.toDateTime(DateTimeZone.UTC)
		.withZone(DateTimeZone.getDefault())
		.toLocalDateTime()

/**
 * @receiver epoch as [Long]
 * @return LocalDateTime from epoch (local zone)
 */
fun Long.epochToLocalDateTime(): LocalDateTime =
	this.epochToInstant()
		.toDateTime(DateTimeZone.UTC)
		.withZone(DateTimeZone.getDefault())
		.toLocalDateTime()

/**
 * @receiver epoch as [Long]
 * @return Instant object
 */
fun Long.epochToInstant(): Instant = Instant(this * 1000)

/**
 * @receiver LocalDateTime
 * @return epoch from LocalDateTime as [Long]
 */
fun LocalDateTime.toEpoch(): Long =
	this.toDateTime(DateTimeZone.getDefault())
		.withZone(DateTimeZone.UTC)
		.toInstant()
		.millis
		.div(1000)

/**
 * @receiver ApiJob
 * @return Job (business model)
 */

fun ApiJob.toJob(): Job {
	// A malformed start date is not caught here, so its exception reaches the caller, while a
	// malformed start time becomes null below.
	val startDate: LocalDate? = startDate?.let { LocalDate.parse(it) }

	val startTime: LocalTime? = try {
		startTime?.let { LocalTime.parse(it) }
	} catch (e: Exception) {
		null
	}

	val timeFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ssZ")

	// The API date and time are read as UTC and moved to the device zone, which can change the
	// day. For example, 23:30 UTC becomes 01:30 the next day in a +02:00 zone. Without a time, the
	// date is kept as is and there is no start date-time.
	val (jobLocalDate: LocalDate?, jobStartDateTime: LocalDateTime?) = if (startDate != null && startTime != null) {
		val dateTimeWithoutTimeZone = startDate.toLocalDateTime(startTime).convertToLocalZone()
		dateTimeWithoutTimeZone.toLocalDate() to dateTimeWithoutTimeZone
	} else
		Pair(startDate, null)

	// A null duration counts as zero seconds, so the end equals the start.
	val jobEndDateTime: LocalDateTime? = jobStartDateTime?.plus(duration.toJodaDuration())

	return Job(
		id = id,
		clientId = clientId ?: -1L,
		creationDateTime = creationDate.parseDateToLocalDateTime(timeFormat),
		objective = objective,
		description = description,
		createdBy = createdBy ?: -1L,
		status = status,
		assignedUserId = assignedUserId,
		startDay = jobLocalDate,
		startDateTime = jobStartDateTime,
		endDateTime = jobEndDateTime,
		poiId = poiId,
		address = address,
		contactName = contactName,
		contactEmail = contactEmail,
		contactPhone = phoneNumber,
		formIds = ArrayList(formIds),
		closedDateTime = closedDate?.epochToLocalDateTime(),
		lastStatusChangeDate = lastStatusChangeDate.parseDateToLocalDateTime(timeFormat),
		latestLocation = latestLocation?.toJobLatestLocation(),
		recurrence = try {
			// If building the recurrence throws, for example because a value is not a number or an
			// end date cannot be parsed, recurrence becomes null instead of the whole conversion
			// failing.
			Recurrence(
				frequency = recurrenceFrequency?.toInt(),
				interval = recurrenceInterval?.toInt(),
				endDate = recurrenceEndDate.parseDateToLocalDateTime(timeFormat),
				exceptions = recurrenceExceptions
			)
		} catch (e: Exception) {
			null
		},
		jobTypeId = jobTypeId
	)
}

/**
 * @receiver [ApiLatestLocation]
 * @return [LatestLocation] or null
 */
private fun ApiLatestLocation?.toJobLatestLocation(): LatestLocation? = if (this == null) null else LatestLocation(
	latitude,
	longitude,
	timestamp
)

/**
 * @receiver date-time text, may be null or blank
 * @return parsed LocalDateTime, or null if the text is null or blank
 */
fun String?.parseDateToLocalDateTime(isoFormat: DateTimeFormatter): LocalDateTime? =
	if (this.isNullOrBlank())
		/**
		 * Blank or null text gives null. Text that does not match the format makes parseDateTime
		 * throw, and that exception reaches the caller.
		 */
		null
	else
		isoFormat.parseDateTime(this).toLocalDateTime()
