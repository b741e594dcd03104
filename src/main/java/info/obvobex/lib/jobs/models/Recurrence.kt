package info.obvobex.lib.jobs.models

import android.os.Parcel
import android.os.Parcelable
import org.joda.time.LocalDateTime

/**
 * How a job repeats: every [interval] units of [frequency] (1 hour, 2 day, 3 week, 4 month,
 * 5 weekday) until [endDate] if set; [exceptions] are the ids of the occurrences left out.
 */
data class Recurrence(
    var frequency: Int?,
    var interval: Int?,
    var endDate: LocalDateTime?,
    val exceptions: List<Long>?,
) : Parcelable {

    /** One of the choices the repeat dialog offers: every weekday, week or month, for ever */
    fun isPredefined(): Boolean =
        interval == 1 && endDate == null && frequency in listOf(FREQUENCY_WEEKDAYS, FREQUENCY_WEEKLY, FREQUENCY_MONTHLY)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(frequency)
        parcel.writeValue(interval)
        parcel.writeString(endDate?.toString())
        parcel.writeValue(exceptions?.toLongArray())
    }

    override fun describeContents() = 0

    companion object {
        const val FREQUENCY_HOURLY = 1
        const val FREQUENCY_DAILY = 2
        const val FREQUENCY_WEEKLY = 3
        const val FREQUENCY_MONTHLY = 4
        const val FREQUENCY_WEEKDAYS = 5

        @JvmField
        val CREATOR = object : Parcelable.Creator<Recurrence> {
            override fun createFromParcel(parcel: Parcel) = Recurrence(
                parcel.readValue(Int::class.java.classLoader) as Int?,
                parcel.readValue(Int::class.java.classLoader) as Int?,
                parcel.readString()?.let { LocalDateTime.parse(it) },
                (parcel.readValue(LongArray::class.java.classLoader) as LongArray?)?.toList(),
            )

            override fun newArray(size: Int) = arrayOfNulls<Recurrence>(size)
        }
    }
}
