/*
 * Shows the details of a job that is no longer open. It reads the Job from the launching intent
 * and looks up its POI and POI group on the IO dispatcher. It then decides whether the job counts
 * as completed and fills the header, dates, POI row and form list. Coroutines run in MainScope, so
 * views are touched on the main thread while lookups switch to Dispatchers.IO, and onDestroy
 * cancels every scope. A second coroutine loads the form summaries later and feeds them to the
 * inner FormsAdapter. The result is preset to RESULT_CANCELED and, once the job is read, also
 * carries the job back to the caller.
 */
package info.obvobex.lib.jobs

import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import info.obvobex.lib.log.Logger
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import info.obvobex.formslib.models.FormSummaryDAO
import info.obvobex.formslib.repository.FormsModule
import info.obvobex.lib.jobs.adapters.isCurrentYear
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.repository.JobsModule
import info.obvobex.lib.jobs.utils.TimeUtils
import info.obvobex.lib.log.LogModule
import info.obvobex.lib.pois.PoisModule
import info.obvobex.lib.pois.interfaces.LibraryPoi
import info.obvobex.lib.pois.interfaces.LibraryPoiGroup
import kotlinx.android.synthetic.main.jobs_lib_activity_completed_job.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import org.joda.time.Seconds

/**
 * Turns a color string into a color int. A null or empty string falls back to the defaultColorRes
 * resource, and so does a string that Color.parseColor rejects. Only the rejected case is logged
 * as a warning.
 */
fun String?.parseColor(context : Context, @ColorRes defaultColorRes: Int = R.color.poi_without_group, logger : Logger? = null) : Int {
    return if (this.isNullOrEmpty()) {
        ContextCompat.getColor(context, defaultColorRes)
    } else {
        try {
            Color.parseColor(this)
        } catch (e : Exception) {
            logger?.w("Failed to parse color $this")
            ContextCompat.getColor(context, defaultColorRes)
        }
    }
}

/**
 * Plain-function form of the String? extension above. Both compile to the same JVM signature, so
 * this one needs its own JVM name.
 */
@JvmName("parseColorOf")
fun parseColor(color: String?, context: Context, @ColorRes defaultColorRes: Int = R.color.poi_without_group, logger: Logger? = null) = color.parseColor(context, defaultColorRes, logger)

class ClosedJobActivity : AppCompatActivity() {
    // Assigned in the onCreate coroutine before populate runs. FormsAdapter reads it only when
    // binding rows, and rows exist only after loadForms, so it is set by then.
    lateinit var job: Job
    // MainScope dispatches on the main thread. Each scope is cancelled in onDestroy, so pending
    // lookups stop before they touch the views of a destroyed activity.
    private val jobScope = MainScope()
    private val listFormsScope = MainScope()
    private val completeJobScope = MainScope()
    val formsAdapter = FormsAdapter()
    // Null when the application does not implement LogModule; color-parse warnings are then
    // dropped.
    private val logger: Logger? = (application as? LogModule)?.logger

    // Intent extra keys and result code; of these, this class reads only EXTRA_JOB.
    public companion object {
        const val EXTRA_JOB = "extra_job"
        const val EXTRA_POI_GROUP = "extra_poi_group"
        const val EXTRA_POI = "extra_poi"
        const val RESULT_JOB_REOPENED = 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.jobs_lib_activity_completed_job)
        setSupportActionBar(toolbar)

        // Preset so that leaving early, for example when the job extra is missing, returns
        // RESULT_CANCELED with no data.
        setResult(Activity.RESULT_CANCELED)

        val bundle = intent.extras
        // The body runs on the main thread; only the repository lookups below move to
        // Dispatchers.IO.
        jobScope.launch {
            if (bundle == null || !bundle.containsKey(EXTRA_JOB)) {
                finish()
                return@launch
            }

            // The extra is fetched with Bundle.get and cast, so a value under EXTRA_JOB that is
            // not a Job throws ClassCastException.
            job = bundle.get(EXTRA_JOB) as Job
            // The result code stays RESULT_CANCELED, but from here on the job is handed back to
            // the caller.
            setResult(Activity.RESULT_CANCELED, Intent().putExtra(EXTRA_JOB, job))

            if (job.status == Job.STATUS_OPEN)
                finish()


            formsRecyclerView.adapter = formsAdapter
            formsRecyclerView.layoutManager = LinearLayoutManager(this@ClosedJobActivity)

            val application = application

            // Without a PoisModule application there is no POI repository to query, so the
            // activity closes.
            if (application !is PoisModule) {
                finish()
                return@launch
            }

            // The group is looked up by the POI's local and server group ids. Both ids are null
            // when no POI is found.
            val (poi, group) = withContext(Dispatchers.IO) {
                val poi = application.poiRepository.getPoiByIds(job.localPoiId, job.poiId)
                val group = application.poiGroupRepository.getPoiGroup(poi?.localGroupId, poi?.serverGroupId)
                Pair(poi, group)
            }
            // Status ids are the client's own, so completion is told by the status's workflow role
            val completed = (application as? JobsModule)?.jobStatusesRepository?.getJobStatusesList()
                ?.firstOrNull { it.id == job.status.toLong() }?.isCompletionWorkFlow ?: (job.status == Job.STATUS_COMPLETED)

            // completed falls back to comparing with Job.STATUS_COMPLETED in two cases: the
            // application is not a JobsModule, or no listed status has the job's id.
            populate(job, poi, group, completed)
        }
    }

    // Sets the id, objective and closed banner, then hands off to bindDates, bindPoi and
    // bindForms. The last of these may start an asynchronous form load.
    internal fun populate(job: Job, poi: LibraryPoi?, poiGroup: LibraryPoiGroup?, completed: Boolean) {

        // A null or -1 id marks a job without a server id and shows "LOCAL". Any other id shows
        // as "#42".
        txtJobId.text = if (job.id == null || job.id == -1L) "LOCAL" else "#${job.id}"
        txtJobObjective.text = job.objective

        // Only jobs with a close time and a nonzero status get the banner, styled as completed or
        // else as cancelled.
        if (job.closedDateTime != null && job.status != Job.STATUS_OPEN) {
            if (completed) {
                // The label ends with a space so that the close time appended below follows it.
                txtJobCompletedDate.text = "${getString(R.string.completed_f)} "

                txtJobCompletedDate.textColor = ContextCompat.getColor(this, R.color.job_completed_text)
                closedIndicatorLayout.backgroundColor = ContextCompat.getColor(this, R.color.job_completed_background)
                // The check mark shows only on the completed banner.
                imgCheck.visibility = View.VISIBLE
            } else {
                txtJobCompletedDate.text = "${getString(R.string.cancelled_f)} "
                txtJobCompletedDate.textColor = ContextCompat.getColor(this, R.color.job_cancelled_text)
                closedIndicatorLayout.backgroundColor = ContextCompat.getColor(this, R.color.job_cancelled_background)
                imgCheck.visibility = View.GONE
            }
            // closedDateTime was checked non-null above, so the assertion holds. The pattern
            // prints day, short month, year and a 12-hour time with AM/PM.
            txtJobCompletedDate.append(job.closedDateTime!!.toString("dd MMM yyy • hh:mm a"))
        } else {
            // Open jobs, and jobs without a close time, hide the banner entirely.
            closedIndicatorLayout.visibility = View.GONE
        }

        bindDates(job.startDay, job.startDateTime, job.endDateTime)

        bindPoi(poi, poiGroup)

        bindForms(job)
    }

    // The label counts the form ids on the job, which can differ from the number of summaries that
    // loadForms finds. If none are found, loadForms hides both views again.
    private fun bindForms(job: Job) {
        if (job.formIds.isNotEmpty()) {
            txtFormsLabel.text = getString(R.string.job_forms, job.formIds.size)

            loadForms(job.formIds)
        } else {
            txtFormsLabel.visibility = View.GONE
            formsRecyclerView.visibility = View.GONE
        }
    }

    private fun bindPoi(poi: LibraryPoi?, poiGroup: LibraryPoiGroup?) {
        if (poi != null) {
            poiLayout.visibility = View.VISIBLE
            poiSeparator.visibility = View.VISIBLE
            txtPoiName.text = poi.name

            // The tack takes the group's color. A POI without a group, or a group color that fails
            // to parse, gets poi_without_group.
            val tackColor = parseColor(poiGroup?.color, this, R.color.poi_without_group, logger)

            imgTack.setColorFilter(tackColor)
        } else {
            poiLayout.visibility = View.GONE
            poiSeparator.visibility = View.GONE
        }
    }

    // Summaries come from the FormsModule repository on Dispatchers.IO. An application that is not
    // a FormsModule, or a null result, yields an empty list.
    private fun loadForms(formIds: List<Long>) {

        listFormsScope.launch {
            val formSummaryList = withContext(Dispatchers.IO) {
                (application as? FormsModule)?.formsRepository?.retrieveSimplifiedFormsSummaryByIds(formIds)
                        ?: emptyList()
            }

            if (formSummaryList.isNotEmpty()) {
                // setItems appends to the adapter's list rather than replacing it.
                formsAdapter.setItems(formSummaryList)

            } else {
                //No forms, so hide the label and the recycler view
                txtFormsLabel.visibility = View.GONE
                formsRecyclerView.visibility = View.GONE
            }
        }
    }

    // The day row shows only when startDay is set. When both start and end times exist, the day is
    // taken from startDateTime and the time range and duration are shown. Otherwise only startDay
    // is printed and the time views are hidden.
    private fun bindDates(startDay: LocalDate?, startDateTime: LocalDateTime?, endDateTime: LocalDateTime?) {

        datesLayout.visibility = if (startDay == null) View.GONE else View.VISIBLE

        if (startDay != null) {
            // Dates in the current year print day and full month name; other years print day,
            // short month and year.
            val dateFormat = if (startDay.isCurrentYear()) "dd MMMM" else "dd MMM yyyy"

            if (startDateTime != null && endDateTime != null) {

                job_day.text = startDateTime.toString(dateFormat)
                job_time_range.visibility = View.VISIBLE
                job_time_duration.visibility = View.VISIBLE

                job_time_range.text = "${startDateTime.toString("hh:mm a")} - ${endDateTime.toString("hh:mm a")}"

                // The duration is the whole seconds between start and end, e.g. 09:00 to 10:30
                // gives 5400. TimeUtils.generateDurationStr formats that number, and the text is
                // wrapped in parentheses.
                job_time_duration.text = "(${TimeUtils.generateDurationStr(Seconds.secondsBetween(startDateTime, endDateTime).seconds)})"

            } else {
                job_day.text = startDay.toString(dateFormat)

                job_time_range.visibility = View.GONE
                job_time_duration.visibility = View.GONE
            }
        }
    }

    // The toolbar home arrow behaves like the back button; other items get the default handling.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        jobScope.cancel()
        listFormsScope.cancel()
        completeJobScope.cancel()
        super.onDestroy()
    }

    // An inner class, so binding can read the activity's job. Each item pairs a form summary with
    // a completed flag, and setItems always stores false.
    inner class FormsAdapter : RecyclerView.Adapter<FormsAdapter.ViewHolder>() {

        private val mItems = ArrayList<Pair<FormSummaryDAO, Boolean>>()

        fun setItems(items: List<FormSummaryDAO>) {
            // Items are appended, so a second setItems call keeps the earlier rows. The whole list
            // is then sorted by title.
            mItems.addAll(items.map { it to false })

            if (mItems.size > 1) {
                mItems.sortBy { it.first.title }
            }

            notifyDataSetChanged()
        }

        override fun getItemCount() = mItems.size

        override
        fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FormsAdapter.ViewHolder {
            val row = LayoutInflater.from(parent.context).inflate(R.layout.jobs_lib_form_item_for_closed_jobs, parent, false)
            return ViewHolder(row)
        }

        override
        fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val (summary, isCompleted) = mItems[position]

            holder.txtFormName.text = summary.title

            // When the flag is false, the indicator follows the job. It is shown for
            // STATUS_COMPLETED and hidden for STATUS_CANCELED, and other statuses leave its
            // visibility as it was.
            if (isCompleted) {
                holder.closedIndicatorLayout.visibility = View.VISIBLE
            } else {
                when (job.status) {
                    Job.STATUS_COMPLETED -> {
                        holder.closedIndicatorLayout.visibility = View.VISIBLE
                    }
                    Job.STATUS_CANCELED -> {
                        holder.closedIndicatorLayout.visibility = View.GONE
                    }
                }
            }

            // The last row hides its separator, so the list does not end with a divider line.
            if (position == mItems.size - 1) {
                holder.separator.visibility = View.GONE
            } else {
                holder.separator.visibility = View.VISIBLE
            }
        }

        inner class ViewHolder constructor(view: View) : RecyclerView.ViewHolder(view) {
            val txtFormName: TextView = view.findViewById(R.id.txtFormName)
            val closedIndicatorLayout: LinearLayout = view.findViewById(R.id.closedIndicatorLayout)
            val separator: View = view.findViewById(R.id.separator)
        }
    }
}
