/*
 * Application object that supplies the jobs, forms, POI, analytics, location and auth modules
 * through the interfaces it implements. A few dependencies are lazy and built once per process.
 * api and the POI, forms and jobs repositories are getters that build a new object on every read
 * from AppDb.getInstance. One shared-preferences file holds the server, credentials, tokens, sync
 * dates, upgrade state and device id; removeSessionData and removePreferences clear parts of it.
 * onCreate starts the SDKs, and storeJob records a status change and links filled forms to history
 * events.
 */
package info.obvobex.driverapp.app

import info.obvobex.driverapp.data.JobEntity
import info.obvobex.lib.jobs.models.Job
import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.edit
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.maps.MapsInitializer
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.onesignal.OneSignal
import info.obvobex.apirepository.ApiJobsRepository
import info.obvobex.driverapp.SplashActivity
import info.obvobex.driverapp.data.AppDb
import info.obvobex.driverapp.data.DbFormsRepository
import info.obvobex.driverapp.data.DbJobStatusRepository
import info.obvobex.driverapp.data.DbJobTypesRepository
import info.obvobex.driverapp.data.DbJobsRepository
import info.obvobex.driverapp.data.HistoryEvent
import info.obvobex.driverapp.data.HistoryEventDao
import info.obvobex.driverapp.data.LibPoiGroupRepository
import info.obvobex.driverapp.data.LibPoiRepository
import info.obvobex.driverapp.data.PoiDao
import info.obvobex.driverapp.data.PoiImageDao
import info.obvobex.driverapp.data.UsersRepository
import info.obvobex.driverapp.logout.sendLogoutBroadcast
import info.obvobex.driverapp.network.Api
import info.obvobex.driverapp.network.AppApiJobsRepository
import info.obvobex.driverapp.network.AppApiPoiRepository
import info.obvobex.driverapp.utils.TokenUtils
import info.obvobex.formslib.repository.FormsModule
import info.obvobex.formslib.repository.FormsRepository
import info.obvobex.formslib.wizard.FormActivity
import info.obvobex.lib.analytics.AnalyticsModule
import info.obvobex.lib.auth.AuthApiClient
import info.obvobex.lib.auth.CredentialsSessionData
import info.obvobex.lib.auth.SessionData
import info.obvobex.lib.auth.StsaPrefs
import info.obvobex.lib.jobs.FormResult
import info.obvobex.lib.jobs.JobActivity
import info.obvobex.lib.jobs.JobStatus
import info.obvobex.lib.jobs.repository.JobStatusesRepository
import info.obvobex.lib.jobs.repository.JobTypesRepository
import info.obvobex.lib.jobs.repository.JobsModule
import info.obvobex.lib.jobs.repository.JobsRepository
import info.obvobex.lib.pois.PoisModule
import info.obvobex.lib.pois.api.ApiPoiRepository
import info.obvobex.lib.pois.data.PoiGroupDao
import info.obvobex.lib.pois.data.PoiGroupRepository
import info.obvobex.lib.pois.data.PoiRepository
import info.obvobex.locationrepository.LocationModule
import info.obvobex.locationrepository.LocationRepository
import io.branch.referral.Branch
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.LazyThreadSafetyMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.jetbrains.anko.intentFor
import org.joda.time.LocalDateTime

/**
 * Fields are passed by position, so their order must match the JobEntity constructor; only
 * pendingUpdate and jobTypeId are named. pendingUpdate stays true unless the caller passes false.
 */
fun Job.toJobEntity(pendingUpdate: Boolean = true): JobEntity {
    return JobEntity(
        localId,
        id,
        clientId,
        creationDateTime,
        objective,
        description,
        createdBy,
        status,
        assignedUserId,
        startDay,
        startDateTime,
        endDateTime,
        poiId,
        localPoiId,
        address,
        contactName,
        contactEmail,
        contactPhone,
        formIds,
        closedDateTime,
        lastStatusChangeDate,
        latestLocation,
        recurrence,
        pendingUpdate = pendingUpdate,
        jobTypeId = jobTypeId
    )
}

class App : Application(),
    PoisModule,
    AuthApiClient,
    Api.LogoutListener,
    FormsModule,
    JobsModule, AnalyticsModule, LocationModule {

    /**
     * Every getter and setter below reads or writes this one private file, named after the
     * package. removePreferences clears it except for the two server keys.
     */
    private val preferences by lazy {
        getSharedPreferences(packageName, Context.MODE_PRIVATE)
    }

    /**
     * Computed once under a lock, so all callers in a process see one id even if they race on
     * first read. The uuid getter on its own could generate and store two different ids.
     */
    val uniqueId by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        uuid
    }

    /**
     * Lazy repositories are created once per process and reuse the same preferences instance.
     */
    override val jobStatusesRepository: JobStatusesRepository by lazy {
        DbJobStatusRepository(AppDb.getInstance(this).jobStatusesDao(), preferences)
    }

    override val jobTypesRepository: JobTypesRepository by lazy {
        DbJobTypesRepository(AppDb.getInstance(this).jobTypeDao())
    }

    override val usersRepository: UsersRepository by lazy {
        UsersRepository(AppDb.getInstance(this).usersDao(), preferences)
    }

    override val analyticsRepository: info.obvobex.lib.analytics.AnalyticsRepository by lazy {
        AnalyticsRepository(Firebase.analytics)
    }

    private val locationRepo by lazy {
        LocationRepo(this)
    }

    /**
     * Re-read on every access and passes the current getServer() each time, so a server saved with
     * setServer is handed to Api at the next read.
     */
    val api: Api
        get() = Api.getInstance(this, getServer(), this)

    override val poiRepository: PoiRepository
        get() = LibPoiRepository(this, poiDao, poiImageDao, historyEventDao)

    override val apiPoiRepository: ApiPoiRepository
        get() = appApiPoiRepository

    /**
     * A new AppApiPoiRepository is built on each read, from api's service and http client plus the
     * POI image DAO.
     */
    val appApiPoiRepository: AppApiPoiRepository
        get() = AppApiPoiRepository(api.service, api.httpClient, AppDb.getInstance(this).poiImageDao())

    /** Última localização conhecida, ou null sem permissão de localização ou ainda por obter */
    override val lastLocation: Location?
        get() = if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            // Reached only when both fine and coarse permission are denied; holding either one is
            // enough to go on.
            null
        } else {
            // Does not wait for the task. isSuccessful is false while the lookup is still pending,
            // so a call that comes before it completes returns null, just as a failed lookup does.
            FusedLocationProviderClient(this).lastLocation.takeIf { it.isSuccessful }?.result
        }

    override val poiGroupRepository: PoiGroupRepository
        get() = LibPoiGroupRepository(this, poiGroupDao, historyEventDao)

    val poiDao: PoiDao
        get() = AppDb.getInstance(this).poiDao()

    val poiGroupDao: PoiGroupDao
        get() = AppDb.getInstance(this).poiGroupDao()

    val poiImageDao: PoiImageDao
        get() = AppDb.getInstance(this).poiImageDao()

    val historyEventDao: HistoryEventDao
        get() = AppDb.getInstance(this).historyEventDao()

    override val httpClient: OkHttpClient
        get() = api.client

    /**
     * Missing client, user or password are sent as empty strings, not null.
     */
    override val sessionData: SessionData
        get() = CredentialsSessionData(baseUrl, client ?: "", user ?: "", password ?: "")

    override val baseUrl: String
        get() = "https://${getServer()}/"

    override val stsaPrefs: StsaPrefs
        get() = getPrefs()

    /**
     * Setting null removes the key, which makes isOneSignalRegistered() false again.
     */
    var oneSignalPlayerId: String?
        get() = preferences.getString(PREF_PLAYER_ID, null)
        set(playerId) {
            if (playerId == null) {
                preferences.edit()
                    .remove(PREF_PLAYER_ID)
                    .apply()
            } else {
                preferences.edit()
                    .putString(PREF_PLAYER_ID, playerId)
                    .apply()
            }
        }

    /**
     * Chosen from the stored upgradeVersionRequirement string by appUpdateType.
     */
    enum class AppUpdate {
        REQUIRED, OPTIONAL, NONE
    }

    /** ID exclusivo de este dispositivo */
    private val uuid: String
        get() = preferences.getString(PREF_UUID, null)
            ?: UUID.randomUUID().toString().also {
                // The new id is written on first read, so later reads return it. removePreferences
                // clears it, so after that a fresh id is generated, although uniqueId keeps the
                // old one until the process restarts.
                preferences.edit {
                    putString(PREF_UUID, it)
                }
            }

    fun isOneSignalRegistered(): Boolean = oneSignalPlayerId != null

    /**
     * O servidor externo da Driver API
     * Deve ser sem https e sem barra final
     * @see [removeHttpPrefix]
     */
    fun getServer(): String = preferences.getString(PREF_SERVER, DEFAULT_SERVER) ?: DEFAULT_SERVER

    fun setServer(server: String?) {
        if (server == null) {
            preferences.edit().remove(PREF_SERVER).apply()
        } else {
            // remover o 'https' e a barra final
            preferences.edit().putString(PREF_SERVER, removeHttpPrefix(server)).apply()
        }
    }

    /** Nome do servidor externo ao mostrar ao utilizador */
    fun getServerName(): String =
        preferences.getString(PREF_SERVER_NAME, DEFAULT_SERVER) ?: DEFAULT_SERVER

    /** Remove o prefixo "https" e a eventual barra final */
    private fun removeHttpPrefix(server: String): String {
        return server
            .let {
                if (it.startsWith("https://")) {
                    it.substring("https://".length)
                } else if (it.startsWith("http://")) {
                    it.substring("http://".length)
                } else {
                    it
                }
            }
            .let {
                if (it.endsWith("/")) it.substring(0, it.length-1) else it
            }
    }

    /**
     * Null removes the key, so getServerName falls back to DEFAULT_SERVER.
     */
    fun setServerName(serverName: String?) {
        if (serverName == null) {
            preferences.edit().remove(PREF_SERVER_NAME).apply()
        } else {
            preferences.edit().putString(PREF_SERVER_NAME, serverName).apply()
        }
    }

    /**
     * Null removes the key, but an empty string is stored as is; validCredentials treats both as
     * missing.
     */
    var client: String?
        get() = preferences.getString(PREF_CLIENT, null)
        set(client) {
            if (client != null) {
                preferences.edit().putString(PREF_CLIENT, client).apply()
            } else {
                preferences.edit().remove(PREF_CLIENT).apply()
            }
        }

    var user: String?
        get() = preferences.getString(PREF_USER, null)
        set(user) {
            if (user != null) {
                preferences.edit().putString(PREF_USER, user).apply()
            } else {
                preferences.edit().remove(PREF_USER).apply()
            }
        }

    var password: String?
        get() = preferences.getString(PREF_PASSWORD, null)
        set(password) {
            if (password != null) {
                preferences.edit().putString(PREF_PASSWORD, password).apply()
            } else {
                preferences.edit().remove(PREF_PASSWORD).apply()
            }
        }

    /**
     * The two sync dates are also removed in the batch below, so both read back as 0 either way.
     * Server, server name, device id, player id and upgrade state are kept.
     */
    fun removeSessionData() {
        poisChangedDate = 0L
        formsChangedDate = 0L
        preferences.edit()
            .remove(PREF_CLIENT)
            .remove(PREF_USER)
            .remove(PREF_PASSWORD)
            .remove(PREF_TOKEN)
            .remove(PREF_REFRESH_TOKEN)
            .remove(PREF_POIS_DOWNLOADED)
            .remove(PREF_POIS_CHANGED_DATE)
            .remove(PREF_FORMS_CHANGED_DATE)
            .remove(PREF_STSA_PREFS)
            .apply()
        // Unlinks the user from crash reports after the credentials are cleared.
        CrashReporting.removeUserData()
    }

    /**
     * An empty string stands for "no token". The setter always stores the value it receives, even
     * an empty one.
     */
    var token: String
        get() = preferences.getString(PREF_TOKEN, "") ?: ""
        set(token) = preferences.edit().putString(PREF_TOKEN, token).apply()

    var refreshToken: String
        get() = preferences.getString(PREF_REFRESH_TOKEN, "") ?: ""
        set(refreshToken) = preferences.edit().putString(PREF_REFRESH_TOKEN, refreshToken).apply()

    /**
     * Stored before it is returned, so later refreshToken reads give the same value.
     */
    fun generateNewRefreshToken(): String {
        val refreshToken = TokenUtils.generateToken(6)
        preferences.edit().putString(PREF_REFRESH_TOKEN, refreshToken).apply()
        return refreshToken
    }

    /**
     * @return true se client/username/password estiverem presentes ou
     *  se token/refresh-token estiverem presentes
     */
    fun validCredentials(): Boolean {
        // Any of client, user or password null or empty falls back to the token check, which needs
        // both tokens non-empty. For example client "c1", user "" and password "p" pass only when
        // token and refreshToken are both set.
        return if (client.isNullOrEmpty() || user.isNullOrEmpty() || password.isNullOrEmpty()) {
            // oAuth validation
            token.isNotEmpty() && refreshToken.isNotEmpty()
        } else {
            true
        }
    }

    fun poisDownloaded(): Boolean = preferences.getBoolean(PREF_POIS_DOWNLOADED, false)

    fun setPoisDownloaded(poisDownloaded: Boolean) =
        preferences.edit().putBoolean(PREF_POIS_DOWNLOADED, poisDownloaded).apply()

    fun removePreferences() {
        val server = preferences.getString(PREF_SERVER, "")
        val serverName = preferences.getString(PREF_SERVER_NAME, "")
        // Editor.clear() is applied before the puts in the same edit, so the two server values
        // read above survive the wipe.
        preferences.edit()
            .clear()
            // Even if User logout, server name should be preserved.
            .putString(PREF_SERVER, server)
            .putString(PREF_SERVER_NAME, serverName)
            .apply()
    }

    /**
     * Turns Api's logout notification into an app-wide broadcast.
     */
    override fun onLogout() {
        sendLogoutBroadcast()
    }

    /**
     * Needs an exact lowercase match; any other value, including the empty default, gives NONE.
     */
    val appUpdateType: AppUpdate get() = when (upgradeVersionRequirement) {
        "required" -> AppUpdate.REQUIRED
        "optional" -> AppUpdate.OPTIONAL
        else -> AppUpdate.NONE
    }

    var upgradeVersionRequirement: String
        get() = preferences.getString(PREF_UPGRADE_VERSION, "") ?: ""
        set(value) { preferences.edit().putString(PREF_UPGRADE_VERSION, value).apply() }

    var lastUpgradeVersionCheckTime: Long
        get() = preferences.getLong(PREF_UPGRADE_VERSION_CHECK_TIME, 0L)
        set(value) { preferences.edit().putLong(PREF_UPGRADE_VERSION_CHECK_TIME, value).apply() }

    var lastUpgradeVersionUsed: String
        get() = preferences.getString(PREF_LAST_UPGRADE_VERSION_USED, "") ?: ""
        set(value) { preferences.edit().putString(PREF_LAST_UPGRADE_VERSION_USED, value).apply() }

    /**
     * True once more than 24 hours have passed since the stored check time. Because the default is
     * 0, it is true before any check has been saved.
     */
    val isTimeToShowUpdate: Boolean
        get() {
            return System.currentTimeMillis() - lastUpgradeVersionCheckTime > TimeUnit.HOURS.toMillis(24)
        }

    /**
     * 0 means no sync date. removeSessionData resets both dates, and isFullFormsDownloadRequired
     * treats a forms date <= 0 as needing a full download.
     */
    var poisChangedDate: Long
        get() = preferences.getLong(PREF_POIS_CHANGED_DATE, 0L)
            set(value) { preferences.edit().putLong(PREF_POIS_CHANGED_DATE, value).apply() }

    var formsChangedDate: Long
            get() = preferences.getLong(PREF_FORMS_CHANGED_DATE, 0L)
            set(value) { preferences.edit().putLong(PREF_FORMS_CHANGED_DATE, value).apply() }

    /** @deprecated Use [StsaPrefsRepository] */
    @Deprecated("Use StsaPrefsRepository")
    fun setPrefs(prefs: StsaPrefs?) {
        // Saved as Gson JSON so getPrefs can parse it back. Null removes the key, and getPrefs
        // then returns a default StsaPrefs.
        if (prefs == null) {
            preferences.edit().remove(PREF_STSA_PREFS).apply()
        } else {
            preferences.edit().putString(PREF_STSA_PREFS, Gson().toJson(prefs)).apply()
        }
        // Runs on every call. With null prefs the user name is empty, so CrashReporting.setUserId
        // returns without linking anyone.
        linkUserToCrashReporting(prefs)
    }

    /** @deprecated Use [StsaPrefsRepository] */
    @Deprecated("Use StsaPrefsRepository")
    private fun linkUserToCrashReporting(prefs: StsaPrefs?) {
        // clientId is passed as text; setUserId skips the link when it is null, empty or "0", or
        // when the user name is empty.
        CrashReporting.setUserId(
            getServer(),
            prefs?.clientId?.toString(),
            prefs?.userName ?: "",
            prefs?.userId,
            prefs?.userFullName ?: "",
        )
    }

    /** @deprecated Use [StsaPrefsRepository] */
    @Deprecated("Use StsaPrefsRepository")
    private fun getPrefs(): StsaPrefs =
        preferences.getString(PREF_STSA_PREFS, null)?.takeIf { it.isNotBlank() }?.let { prefsJson ->
            try {
                // A missing, blank or malformed value all give a default StsaPrefs, so callers
                // never get null. Only JsonParseException is caught here.
                Gson().fromJson(prefsJson, StsaPrefs::class.java)
            } catch (e: JsonParseException) {
                StsaPrefs()
            }
        } ?: StsaPrefs()

    /**
     * Library start-up runs in this order on each process start, before any activity.
     * CrashReporting.init must run before the user is linked at the end.
     */
    override fun onCreate() {
        super.onCreate()

        MapsInitializer.initialize(this, MapsInitializer.Renderer.LATEST, null)

        // iniciar a Forms Lib
        FormActivity.init(this)
        FormActivity.setForceNativeForms(false)

        // iniciar o branch
        Branch.getAutoInstance(this)

        // iniciar a crash reporting
        CrashReporting.init(this)

        // iniciar a OneSignal.
        // Iniciar a OneSignal api que será usada nas "Notifications"
        OneSignal.initWithContext(this)
        OneSignal.setAppId(ONESIGNAL_APP_ID)
        // This receiver will trigger when a notification is "opened" (pressed)
        OneSignal.setNotificationOpenedHandler { result ->
            // Open the correct activity and navigate to the Job or open SplashActivity
            // If the data does not contain a jobId , open SplashActivity
            val intent = result.notification.additionalData
                ?.let { data ->
                    data.optLong("jobId")
                        .takeIf { it != 0L }
                        ?.let { jobId ->
                            intentFor<JobActivity>(
                                JobActivity.EXTRA_JOB_SERVER_ID to jobId
                            )
                        }
                }
                ?: intentFor<SplashActivity>()

            // The intent is JobActivity when additionalData has a non-zero jobId, and
            // SplashActivity otherwise. optLong yields 0 for a missing or non-numeric jobId, so
            // {"jobId":57} opens job 57 and {} opens the splash screen. NEW_TASK is needed because
            // startActivity is called from the Application context.
            intent
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            startActivity(intent)
        }

        // Relinks a user already signed in from an earlier run; it is skipped when the stored
        // userId is -1.
        @Suppress("DEPRECATION")
        getPrefs().takeIf { it.userId != -1L }?.let { prefs ->
            // actualizar o user caso já esteja autenticado
            linkUserToCrashReporting(prefs)
        }
    }

    /**
     * A new DbFormsRepository is built on each read, from four DAOs, this application and the
     * current api.
     */
    override val formsRepository: FormsRepository
        get() = DbFormsRepository(
            AppDb.getInstance(this).formDao(),
            AppDb.getInstance(this).completedFormDao(),
            AppDb.getInstance(this).pendingFormDao(),
            this,
            api
        )

    override val apiJobsRepository: ApiJobsRepository
        get() = AppApiJobsRepository(api.service, api.httpClient)

    /**
     * A new repository is built on each read. It shares this preferences file and the
     * apiJobsRepository built for it.
     */
    override val jobsRepository: JobsRepository
        get() {
            val db = AppDb.getInstance(this)
            return DbJobsRepository(
                this,
                db.jobsDao(),
                db.jobStatusesDao(),
                db.historyEventDao(),
                db.pendingFormDao(),
                preferences,
                apiJobsRepository
            )
        }

    override fun jobCreatedCallback(job: Job) {
        Log.d("JOB_CALLBACKS", "Job created: $job")
    }

    override fun jobEditedCallback(job: Job) {
        Log.d("JOB_CALLBACKS", "Job edited: $job")
    }

    /**
     * Clears the saved order stored under the literal "JOBS_ORDER" key in the same preferences
     * file handed to DbJobsRepository.
     */
    override fun resetJobsOrder() {
        preferences.edit().remove("JOBS_ORDER").apply()
    }

    /**
     * Actualiza o estado do job e associa os formulários respondidos a um evento de histórico.
     * Se o estado não completa o fluxo, os formulários normais sem job são apagados.
     */
    override suspend fun storeJob(
        job: Job,
        jobStatus: JobStatus,
        formResponseValues: List<FormResult>,
        location: Location?
    ): Boolean {
        val db = AppDb.getInstance(this)
        val historyEventDao = db.historyEventDao()
        val completedFormsDao = db.completedFormDao()
        // One timestamp is used for both closedDateTime and lastStatusChangeDate, so a job that
        // ends its workflow has them equal.
        val now = System.currentTimeMillis()
        if (jobStatus.isEndWorkFlow) {
            job.closedDateTime = LocalDateTime(now)
        }
        job.lastStatusChangeDate = LocalDateTime(now)
        job.status = jobStatus.id.toInt()
        // The passed Job is changed before the update, so the caller's object holds the new status
        // even when no row is updated.
        job.setLatestLocation(location)

        val updated = jobsRepository.update(job, jobStatus, true)

        // isCompletionWorkFlow is a different flag from isEndWorkFlow above; closing the job does
        // not by itself decide which branch runs.
        if (jobStatus.isCompletionWorkFlow) {
            if (updated > 0) {
                formResponseValues.forEach {
                    val formEvent = HistoryEvent(it.timestamp, HistoryEvent.TYPE_NORMAL_FORM_FILLED, it.formName)
                    // The insert must finish first because its returned id is what links the
                    // completed form to the event on the next step. Forms are processed one at a
                    // time, in list order.
                    val formEventId = withContext(Dispatchers.IO) {
                        historyEventDao.insert(formEvent)
                    }
                    withContext(Dispatchers.IO) {
                        completedFormsDao.updateLocalJobIdAndEventIdOfForm(it.responseId, job.localId, formEventId)
                    }
                }
            }
        } else {
            // This runs whether or not the update changed a row.
            withContext(Dispatchers.IO) {
                completedFormsDao.deleteNormalWithoutJob()
            }
        }
        // True only when the repository reports at least one updated row.
        return updated > 0
    }

    /**
     * Na primeira execução desta versão de download força o download completo dos formulários;
     * caso contrário só é necessário se ainda não houver data de alteração.
     */
    fun isFullFormsDownloadRequired(): Boolean {
        // FORMS_DOWNLOAD_VERSION_NAME is "requires_poi_download_0" and is absent on first run, so
        // it reads true. This branch then zeroes the forms date, marks the key false and removes
        // "requires_poi_download_-1". Calling it has side effects, but later calls stay true while
        // the forms date is still 0.
        if (preferences.getBoolean(FORMS_DOWNLOAD_VERSION_NAME, true)) {
            preferences.edit()
                .putLong(PREF_FORMS_CHANGED_DATE, 0L)
                .putBoolean(FORMS_DOWNLOAD_VERSION_NAME, false)
                .remove("$FORMS_DOWNLOAD_VERSION_PREFIX${FORMS_DOWNLOAD_VERSION_NUMBER - 1}")
                .apply()
            return true
        }
        return formsChangedDate <= 0L
    }

    /**
     * Always the same lazily created LocationRepo instance.
     */
    override val locationRepository: LocationRepository
        get() = locationRepo

    override val appVersionName: String
        get() = "4.3.9"

    override val mapType: Int
        get() = 1

    override fun onLogoutReceived() {}

    /**
     * Changing any key string here leaves data saved under the old key unreadable. PREF_SERVER and
     * PREF_SERVER_NAME are public so other code reads the same keys.
     */
    companion object {
        /**
         * Raising FORMS_DOWNLOAD_VERSION_NUMBER makes isFullFormsDownloadRequired return true once
         * more on each install, since the new key is absent; the previous number's key is then
         * removed.
         */
        private const val FORMS_DOWNLOAD_VERSION_PREFIX = "requires_poi_download_"
        private const val FORMS_DOWNLOAD_VERSION_NUMBER = 0
        private const val FORMS_DOWNLOAD_VERSION_NAME = "$FORMS_DOWNLOAD_VERSION_PREFIX$FORMS_DOWNLOAD_VERSION_NUMBER"
        private const val ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID"
        private const val PREF_CLIENT = "client"
        private const val PREF_FORMS_CHANGED_DATE = "forms_changed_date"
        private const val PREF_LAST_UPGRADE_VERSION_USED = "last_upgrade_version_used"
        private const val PREF_PASSWORD = "password"
        private const val PREF_PLAYER_ID = "one_signal_player_id"
        private const val PREF_POIS_CHANGED_DATE = "pois_changed_date"
        private const val PREF_POIS_DOWNLOADED = "pois_downloaded"
        private const val PREF_REFRESH_TOKEN = "refresh_token"
        const val PREF_SERVER = "server"
        const val PREF_SERVER_NAME = "server_name"
        private const val PREF_STSA_PREFS = "stsa_prefs"
        private const val PREF_TOKEN = "token"
        private const val PREF_UPGRADE_VERSION = "upgrade_version"
        private const val PREF_UPGRADE_VERSION_CHECK_TIME = "upgrade_version_check_time"
        private const val PREF_USER = "user"
        private const val PREF_UUID = "uuid"

        /**
         * Kept as a bare host, without scheme or trailing slash, because baseUrl adds both.
         */
        val DEFAULT_SERVER = "api.fleet.example"
    }
}
