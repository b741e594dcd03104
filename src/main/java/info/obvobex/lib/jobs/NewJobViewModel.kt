/*
 * Backs a job create/edit form by holding the chosen day, start and end times, place of interest,
 * forms, recurrence, status and job type, and exposing display strings and error states as
 * LiveData. Time setters drive a chain that rebinds the formatted text, recomputes the duration
 * and re-runs time validation, so the view never formats or validates itself. handleCreateOrEdit
 * checks the title and times, then hands all held state to the jobs repository on the IO
 * dispatcher. Progress flags toggle around that call, and the submit button is re-enabled only on
 * error. fillJobAndPoi switches the model into edit mode and must run before submitting an edit.
 */
package info.obvobex.lib.jobs

import android.location.Location

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope

import com.google.android.gms.maps.model.LatLng

import info.obvobex.formslib.models.FormSummaryDAO
import info.obvobex.formslib.repository.FormsRepository
import info.obvobex.formslib.utils.MapUtils
import info.obvobex.lib.jobs.ShakeableErrorState.HIDE
import info.obvobex.lib.jobs.ShakeableErrorState.SHOW
import info.obvobex.lib.jobs.ShakeableErrorState.SHOW_OR_SHAKE
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.JobType
import info.obvobex.lib.jobs.models.Recurrence
import info.obvobex.lib.jobs.repository.EditJobResult
import info.obvobex.lib.jobs.repository.JobStatusesRepository
import info.obvobex.lib.jobs.repository.JobTypesRepository
import info.obvobex.lib.jobs.repository.JobsRepository
import info.obvobex.lib.jobs.utils.TimeUtils
import info.obvobex.lib.pois.interfaces.LibraryPoi
import info.obvobex.lib.pois.interfaces.LibraryPoiGroup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import org.joda.time.LocalTime
import org.joda.time.Seconds

/**
 * All four repositories are used from viewModelScope coroutines or converted flows. Results are
 * written back to LiveData on the main thread.
 */
class NewJobViewModel(
    private val jobsRepository: JobsRepository,
    private val jobStatusRepository: JobStatusesRepository,
    private val formsRepository: FormsRepository,
    private val jobTypesRepository: JobTypesRepository
) : ViewModel() {

    /**
     * Both fields are set only by fillJobAndPoi. handleCreateOrEdit reads isEdit to choose between
     * editJob and createJob.
     */
    private var jobToEdit: Job? = null
    private var isEdit = false

    /**
     * Both fields are used only to build the place subtitle, and poiGroup is also sent with an
     * edit.
     */
    private var mLocation: Location? = null
    private var poiGroup: LibraryPoiGroup? = null

    /**
     * Starts as today. Every assignment, including the one setDate makes from init, reformats the
     * date text.
     */
    var localStartDay: LocalDate? = LocalDate.now()
        private set(value) {
            field = value
            bindDateText()
        }
    /**
     * Null means no hours chosen. The setter reformats the start text, and also recomputes the
     * duration when an end time exists.
     */
    private var localStartTime: LocalTime? = null
        private set(value) {
            field = value
            bindStartTimeText()
        }
    /**
     * The setter always recomputes the duration, which in turn re-runs time validation.
     */
    private var localEndTime: LocalTime? = null
        private set(value) {
            field = value
            bindEndTimeText()
        }

    /**
     * A null value means the job does not repeat. The three recurrence methods below and any
     * holder of this public field can change it.
     */
    val recurrence = MutableLiveData<Recurrence?>()

    fun getNullableStartTime(): LocalTime? {
        return localStartTime
    }

    fun getNullableEndTime(): LocalTime? {
        return localEndTime
    }

    /**
     * Fallbacks give pickers a sensible initial value without storing it: now for the start, and
     * now plus one hour for the end.
     */
    fun getStartTime(): LocalTime {
        return localStartTime ?: LocalTime.now()
    }

    fun getEndTime(): LocalTime {
        return localEndTime ?: LocalTime.now().plusHours(1)
    }

    fun currentRecurrence(): Recurrence? {
        return recurrence.value
    }

    /**
     * Mutable backing fields, handed out read-only through the getters below.
     */
    private var _dateStr = MutableLiveData<String>()
    private var _startTimeStr = MutableLiveData<String?>()
    private var _endTimeStr = MutableLiveData<String?>()
    private var _durationStr = MutableLiveData<String?>()
    private var _showInvalidTimesMessage = MutableLiveData<ShakeableErrorState?>()

    private var _poi: MutableLiveData<LibraryPoi?> = MutableLiveData<LibraryPoi?>()
    private var _poiSubtitle: MutableLiveData<String?> = MutableLiveData()
    private var _poiColor: MutableLiveData<String?> = MutableLiveData()

    private var _selectedForms: MutableLiveData<ArrayList<FormSummaryDAO>> = MutableLiveData()

    private var _showTitleRequiredError = MutableLiveData<ShakeableErrorState?>()
    private var _showCreatingProgress = MutableLiveData<Boolean?>()
    private var _showEditingProgress = MutableLiveData<Boolean?>()

    private var _createEnabled = MutableLiveData<Boolean>()

    private var _selectedStatus: MutableLiveData<JobStatus?> = MutableLiveData()

    fun getDateStr(): LiveData<String> {
        return _dateStr
    }

    fun getStartTimeStr(): LiveData<String?> {
        return _startTimeStr
    }

    fun getEndTimeStr(): LiveData<String?> {
        return _endTimeStr
    }

    fun getDurationStr(): LiveData<String?> {
        return _durationStr
    }

    fun getShowInvalidTimesMessage(): LiveData<ShakeableErrorState?> {
        return _showInvalidTimesMessage
    }

    fun getPoi(): LiveData<LibraryPoi?> {
        return _poi
    }

    fun getPoiSubtitle(): LiveData<String?> {
        return _poiSubtitle
    }

    fun getPoiColor(): LiveData<String?> {
        return _poiColor
    }

    fun getSelectedForms(): LiveData<ArrayList<FormSummaryDAO>> {
        return _selectedForms
    }

    fun getShowTitleRequiredError(): LiveData<ShakeableErrorState?> {
        return _showTitleRequiredError
    }

    fun getShowCreatingProgress(): LiveData<Boolean?> {
        return _showCreatingProgress
    }

    fun getShowEditingProgress(): LiveData<Boolean?> {
        return _showEditingProgress
    }

    fun getCreateEnabled(): LiveData<Boolean> {
        return _createEnabled
    }

    fun getSelectedStatus(): LiveData<JobStatus?> {
        return _selectedStatus
    }

    /**
     * Loads statuses on IO, keeps pending-workflow ones and sorts them by id. When preset statuses
     * are disabled and more than one remains, it picks the first with id other than 0. For ids
     * [0,3,5] that is 3. For [0] alone it still picks 0, and with presets enabled it picks 0 from
     * [0,3,5].
     */
    private fun initStatus() {
        viewModelScope.launch {
            val selected = withContext(Dispatchers.IO) {
                val result = jobStatusRepository.getJobStatusesList()
                    .filter { jobStatus ->
                        jobStatus.isPendingWorkFlow
                    }
                    .sortedBy { it.id }

                val isDisablePresetJobStatuses = jobStatusRepository.isDisablePresetJobStatuses()

                if (isDisablePresetJobStatuses && result.size > 1) {
                    result.firstOrNull {
                        it.id.toInt() != 0
                    }
                } else {
                    result.firstOrNull()
                }
            }

            _selectedStatus.postValue(selected)
        }
    }

    /**
     * Custom setters do not run for the null time initializers, so the three bind calls produce
     * the first date and time text and a HIDE validation state.
     */
    init {
        _poiSubtitle.value = "N/A"

        bindDateText()
        bindStartTimeText()
        bindEndTimeText()

        _selectedForms.value = arrayListOf()

        _showCreatingProgress.value = false
        _showEditingProgress.value = false

        _showTitleRequiredError.value = HIDE

        _showInvalidTimesMessage.value = HIDE

        getCalendarDate().let {
            setDate(it.first, it.second, it.third)
        }

        initStatus()
    }

    /**
     * The month comes from Joda monthOfYear, which is 1-based, matching what setDate passes to the
     * LocalDate constructor.
     */
    fun getCalendarDate(): Triple<Int, Int, Int> {
        val day = localStartDay ?: LocalDate.now()
        return Triple(day.year, day.monthOfYear, day.dayOfMonth)
    }

    /**
     * Full month name, two-digit day and four-digit year, for example "March 05, …". A null day
     * yields null text.
     */
    private fun bindDateText() {
        _dateStr.value = localStartDay?.toString("MMMM dd, yyyy")
    }

    /**
     * Twelve-hour clock with an AM/PM marker, so 14:05 shows as "02:05 PM".
     */
    private fun bindStartTimeText() {
        _startTimeStr.value = localStartTime?.toString("hh:mm a")

        if (localEndTime != null) {
            bindDurationText()
        }
    }

    private fun bindEndTimeText() {
        _endTimeStr.value = localEndTime?.toString("hh:mm a")

        bindDurationText()
    }

    /**
     * For 10:00 to 11:30 the difference is 5400 seconds. If the end is earlier the count is
     * negative, and the validateTime call below then clears the duration text.
     */
    private fun bindDurationText() {
        val startTime = localStartTime
        val endTime = localEndTime

        if (startTime != null && endTime != null) {
            val seconds = Seconds.secondsBetween(startTime, endTime).seconds
            _durationStr.value = TimeUtils.generateDurationStr(seconds)
        } else {
            _durationStr.value = null
        }

        validateTime()
    }

    fun setDate(year: Int, month: Int, dayOfMonth: Int) {
        localStartDay = LocalDate(year, month, dayOfMonth)
    }

    /**
     * The start is stored first, so its bind skips the duration while no end exists. Assigning the
     * default end then computes the duration and validates.
     */
    fun setStartTime(hourOfDay: Int, minute: Int) {
        val startTime = LocalTime(hourOfDay, minute)
        localStartTime = startTime

        if (localEndTime == null) {
            // Adding an hour to a LocalTime wraps past midnight, so 23:30 would become 00:30,
            // earlier than the start. From 23:00 on, the end is pinned to 23:59; 21:15 gives
            // 22:15.
            localEndTime = if (startTime.isAfter(LocalTime(22, 59))) {
                LocalTime(23, 59)
            } else {
                startTime.plusHours(1)
            }
        }
    }

    fun setEndTime(hourOfDay: Int, minute: Int) {
        localEndTime = LocalTime(hourOfDay, minute)
    }

    /**
     * The subtitle becomes null rather than "N/A". The group and its color stay as they were.
     */
    fun removePoi() {
        _poi.value = null
        _poiSubtitle.value = null
    }

    /**
     * Does not rebuild the subtitle. Callers set the group or location afterwards, as
     * fillJobAndPoi does, to refresh it.
     */
    fun setPoi(poi: LibraryPoi?) {
        _poi.value = poi
    }

    fun setPoiGroup(poiGroup: LibraryPoiGroup?) {
        this.poiGroup = poiGroup

        if (poiGroup != null) {
            _poiColor.value = poiGroup.color
        } else {
            // Fallback color string used when no group is known.
            _poiColor.value = "#737f7f"
        }

        setPoiSubtitleText()
    }

    fun setLocation(location: Location?) {
        this.mLocation = location

        setPoiSubtitleText()
    }

    /**
     * Gives an empty string when no place is set. Otherwise it shows the group name or "N/A". Only
     * when a location is known and it lies outside the place's geofence does it add a bullet and
     * the formatted shortest distance.
     */
    private fun setPoiSubtitleText() {
        val poi = _poi.value
        val poiSubtitle = StringBuilder()
        if (poi != null) {
            // group name
            if (poiGroup != null) {
                poiSubtitle.append(poiGroup!!.name)
            } else {
                poiSubtitle.append("N/A")
            }

            //distance
            if (mLocation != null) {
                val currentLatLng = LatLng(
                    mLocation!!.latitude,
                    mLocation!!.longitude
                )
                if (!MapUtils.isInsideGeofence(currentLatLng, poi)) {
                    val distance = MapUtils.shortestDistanceToGeofence(
                        currentLatLng,
                        poi
                    )
                    poiSubtitle.append(" \u2022 ")
                    poiSubtitle.append(formatDistance(distance))
                }
            }
        }
        _poiSubtitle.value = poiSubtitle.toString()
    }

    /**
     * Copies the list so later changes to the caller's list do not reach the selection.
     */
    fun setForms(forms: List<FormSummaryDAO>) {
        _selectedForms.value = ArrayList(forms)
    }

    /**
     * Matches by serverID rather than identity and removes only the first match. Nothing happens
     * when no form matches or the list is null.
     */
    fun removeForm(form: FormSummaryDAO) {
        var formToRemove: FormSummaryDAO? = null

        _selectedForms.value?.let { selectedForms ->
            for (selectedForm in selectedForms) {
                if (form.serverID == selectedForm.serverID) {
                    formToRemove = selectedForm
                    break
                }
            }
        }

        if (formToRemove != null) {
            _selectedForms.value?.remove(formToRemove)
        }
    }

    /**
     * Whitespace-only titles count as blank. shake picks the stronger SHOW_OR_SHAKE state used on
     * submit.
     */
    fun evaluateTitle(title: String, shake: Boolean = false) {
        _showTitleRequiredError.value = if (title.isBlank()) {
            if (shake) {
                SHOW_OR_SHAKE
            } else {
                SHOW
            }
        } else {
            HIDE
        }
    }

    /**
     * Clears any earlier time error and shows progress before the IO call. The selection is sent
     * as the LiveData itself, and status id 0 is sent when no status is selected.
     */
    private fun handleCreateNewJob(
        userId: Long,
        jobObjective: String,
        jobDescription: String,
        address: String,
        eventContactName: String,
        eventContactEmail: String,
        eventContactPhoneNumber: String,
        resultFun: (result: EditJobResult) -> Unit
    ) {
        _showInvalidTimesMessage.value = HIDE
        _showCreatingProgress.value = true

        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                jobsRepository.createJob(
                    userId,
                    jobObjective,
                    jobDescription,
                    address,
                    eventContactName,
                    eventContactEmail,
                    eventContactPhoneNumber,
                    localStartDay,
                    localStartTime,
                    localEndTime,
                    this@NewJobViewModel._poi.value,
                    this@NewJobViewModel.getSelectedForms(),
                    this@NewJobViewModel.recurrence.value,
                    this@NewJobViewModel._selectedStatus.value?.id ?: 0,
                    selectedJobTypeId.value
                )
            }

            // Runs back on the main context after withContext returns, so direct value assignment
            // is used here.
            _showCreatingProgress.value = false

            creationResult(result, resultFun)
        }
    }

    /**
     * The callback runs before re-enabling. After a success the create button stays disabled,
     * which blocks a second submit.
     */
    private fun creationResult(
        result: EditJobResult,
        resultFun: (result: EditJobResult) -> Unit
    ) {
        resultFun(result)

        if (result.isError) {
            _createEnabled.value = true
        }
    }

    /**
     * Mirrors handleCreateNewJob, but sends the job being edited and the current poiGroup, and
     * toggles the editing progress flag instead.
     */
    private fun handleEditJob(
        userId: Long,
        jobToEdit: Job,
        jobObjective: String,
        jobDescription: String,
        address: String,
        eventContactName: String,
        eventContactEmail: String,
        eventContactPhoneNumber: String,
        resultFun: (result: EditJobResult) -> Unit
    ) {
        _showInvalidTimesMessage.value = HIDE
        _showEditingProgress.value = true

        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                jobsRepository.editJob(
                    userId,
                    jobToEdit,
                    jobObjective,
                    jobDescription,
                    address,
                    eventContactName,
                    eventContactEmail,
                    eventContactPhoneNumber,
                    localStartDay,
                    localStartTime,
                    localEndTime,
                    this@NewJobViewModel._poi.value,
                    poiGroup,
                    this@NewJobViewModel.getSelectedForms(),
                    this@NewJobViewModel.recurrence.value,
                    this@NewJobViewModel._selectedStatus.value?.id ?: 0,
                    selectedJobTypeId.value
                )
            }

            _showEditingProgress.value = false

            editResult(result, resultFun)
        }
    }

    /**
     * Same contract as creationResult: the callback runs first, and the button is re-enabled only
     * when the result is an error.
     */
    private fun editResult(
        result: EditJobResult,
        resultFun: (result: EditJobResult) -> Unit
    ) {
        resultFun(result)

        if (result.isError) {
            _createEnabled.value = true
        }
    }

    /**
     * An empty lookup keeps whatever selection is already held.
     */
    private fun loadAndSetForms(formIds: List<Long>) {
        viewModelScope.launch {
            val selectedForms = withContext(Dispatchers.IO) {
                NewJobUtils.loadSelectedForms(formsRepository, formIds)
            }

            if (selectedForms.isNotEmpty()) {
                setForms(selectedForms)
            }
        }
    }

    /**
     * Sets the day from the start date-time, falling back to job.startDay. Missing date-times
     * leave the hours null. Start is assigned before end, so the duration and validation are
     * computed with both values. Forms load asynchronously.
     */
    fun fillJobAndPoi(
        job: Job,
        poi: LibraryPoi?,
        poiGroup: LibraryPoiGroup?
    ) {
        this.isEdit = true
        this.jobToEdit = job

        localStartDay = job.startDateTime?.toLocalDate() ?: job.startDay
        localStartTime = job.startDateTime?.toLocalTime()
        localEndTime = job.endDateTime?.toLocalTime()

        // setPoi must come before setPoiGroup so the subtitle is built with the new place.
        if (poi != null) {
            setPoi(poi)
            setPoiGroup(poiGroup)
        }

        if (job.formIds.isNotEmpty()) {
            loadAndSetForms(job.formIds)
        }
    }

    /**
     * Clearing both hours leaves the time strings and duration null, and resets validation to
     * HIDE.
     */
    fun removeHours() {
        localStartTime = null
        localEndTime = null
    }

    /**
     * Disables create at once so repeated taps do nothing while validating or saving. Both checks
     * always run, so a blank title and bad times are flagged together.
     */
    fun handleCreateOrEdit(
        assignedUserId: Long,
        title: String,
        description: String,
        address: String,
        contactName: String,
        contactEmail: String,
        contactPhone: String,
        block: (result: EditJobResult) -> Unit
    ) {
        this._createEnabled.value = false

        var isOk = true

        if (title.isBlank()) {
            evaluateTitle(title, true)
            isOk = false
        }

        if (!isTimeValid()) {
            validateTime(true)
            isOk = false
        }

        // On a failed check the button is re-enabled and no repository call is made.
        if (!isOk) {
            _createEnabled.value = true
            return
        }

        if (isEdit) {
            if (jobToEdit != null) {
                handleEditJob(
                    assignedUserId,
                    jobToEdit!!,
                    title,
                    description,
                    address,
                    contactName,
                    contactEmail,
                    contactPhone,
                    block
                )
            }
        } else {
            handleCreateNewJob(
                assignedUserId,
                title,
                description,
                address,
                contactName,
                contactEmail,
                contactPhone,
                block
            )
        }
    }


    /**
     * Invalid only when both times exist and the end is strictly earlier. 10:00 to 09:30 fails,
     * equal times pass, and any null passes.
     */
    private fun isTimeValid(): Boolean {
        val startTime = localStartTime
        if (startTime != null) {
            val endTime = localEndTime
            if (endTime != null) {
                if (endTime.isBefore(startTime)) {
                    return false
                }
            }
        }

        return true
    }

    /**
     * When invalid it also clears the duration text, overriding the value bindDurationText has
     * just set.
     */
    private fun validateTime(shake: Boolean = false) {
        this._showInvalidTimesMessage.value =
            if (!isTimeValid()) {
                _durationStr.value = null

                if (shake) {
                    SHOW_OR_SHAKE
                } else {
                    SHOW
                }
            } else {
                HIDE
            }
    }

    /**
     * Repeats at the given frequency with interval 1 and no end date. A null frequency leaves the
     * current recurrence unchanged.
     */
    fun setDefaultRecurrence(frequency: Int?) {
        frequency?.let {
            recurrence.value = Recurrence(it, 1, null, null)
        }
    }

    /**
     * Both frequency and interval are required. If either is null, nothing changes.
     */
    fun setCustomRecurrence(frequency: Int?, interval: Int?, endDate: LocalDateTime?) {
        if (frequency != null && interval != null) {
            recurrence.value = Recurrence(frequency, interval, endDate, null)
        }
    }

    fun removeRecurrence() {
        recurrence.value = null
    }

    /**
     * Collected only while observed. Its upstream runs after init, because this property is
     * declared below the init block.
     */
    val jobTypes: LiveData<List<JobType>> = jobTypesRepository.getJobTypesAsFlow().asLiveData()

    /**
     * Null means no type is chosen. The value is read directly when creating or editing.
     */
    val selectedJobTypeId = MutableLiveData<Long?>()

    fun setSelectedJobTypeId(jobTypeId: Long?) {
        selectedJobTypeId.value = jobTypeId
    }

    /**
     * Rechecks the preset setting on every emission. Unlike initStatus, id 0 is removed whenever
     * presets are disabled, even if it is the only pending status.
     */
    val pendingJobStatuses = jobStatusRepository.getJobStatuses()
        .flowOn(Dispatchers.IO)
        .map { jobStatusesList ->
            if (jobStatusRepository.isDisablePresetJobStatuses()) {
                jobStatusesList.filter { it.isPendingWorkFlow &&
                        it.id.toInt() != 0 }
            } else {
                jobStatusesList.filter { it.isPendingWorkFlow }
            }
        }
        .flowOn(Dispatchers.IO)
        .asLiveData()

    fun setSelectedJobStatus(jobStatus: JobStatus) {
        _selectedStatus.value = jobStatus
    }

    /**
     * Compares ids through toInt(). When no status matches, null is posted, which clears the
     * selection.
     */
    fun setSelectedJobStatusById(jobStatusId: Int) {
        viewModelScope.launch {
            val selectedStatus = withContext(Dispatchers.IO) {
                jobStatusRepository.getJobStatusesList()
                    .firstOrNull { jobStatus ->
                        jobStatus.id.toInt() == jobStatusId
                    }
            }

            _selectedStatus.postValue(selectedStatus)
        }
    }
}
