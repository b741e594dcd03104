package info.obvobex.lib.jobs.models

import info.obvobex.apirepository.model.ApiJob
import info.obvobex.apirepository.model.ApiLatestLocation
import org.joda.time.DateTimeZone
import org.joda.time.Duration
import org.joda.time.Instant
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import org.joda.time.LocalTime
import org.joda.time.Seconds
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

fun LocalDateTime.isSameAs(other: LocalDateTime) = this == other

fun Job.toApiJob(): ApiJob {
	// Sent in UTC, so the date part can differ from the local one: at UTC-3, local 22:00 on 1
	// March goes out as 01:00 on 2 March. toJob shifts it back.
	val startDateTime = this.startDateTime?.convertToUTC()
	// Arguments are positional and must follow ApiJob's constructor order. The closed date goes
	// out as epoch seconds, and the duration as whole seconds from start to end.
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
	val startDate: LocalDate? = startDate?.let { LocalDate.parse(it) }

	// A start time that fails to parse counts as absent, which leaves a date-only job.
	val startTime: LocalTime? = try {
		startTime?.let { LocalTime.parse(it) }
	} catch (e: Exception) {
		null
	}

	val timeFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ssZ")

	// Only a full date and time is shifted from UTC to the default zone. A date alone is kept as
	// sent, with no start date-time.
	val (jobLocalDate: LocalDate?, jobStartDateTime: LocalDateTime?) = if (startDate != null && startTime != null) {
		val dateTimeWithoutTimeZone = startDate.toLocalDateTime(startTime).convertToLocalZone()
		dateTimeWithoutTimeZone.toLocalDate() to dateTimeWithoutTimeZone
	} else
		Pair(startDate, null)

	// Duration is in seconds, and null counts as zero, so the end equals the start. A duration of
	// 5400 puts the end 1.5 hours after the start.
	val jobEndDateTime: LocalDateTime? = jobStartDateTime?.plus(duration.toJodaDuration())

	// A missing clientId or createdBy is stored as -1.
	val job = Job(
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
			// A parse failure in frequency, interval or end date drops the whole recurrence. The
			// text "null", which toApiJob writes for a missing value, fails toInt and lands here
			// too.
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
	return job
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
		null
	else
		isoFormat.parseDateTime(this).toLocalDateTime()
