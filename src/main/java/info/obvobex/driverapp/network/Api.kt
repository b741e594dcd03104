/*
 * Wraps a Retrofit service for the driver backend in blocking methods that mostly turn failures
 * into null, false, empty lists or default response objects instead of throwing. The init block
 * builds one OkHttp client with an in-memory cookie store and a query-tagging interceptor, then
 * creates the Retrofit service on a normalized base URL. Most calls go through execWithRetry or
 * execWithRetryStr. On a 401 these log in again once, using tokens or stored credentials from App,
 * and then repeat the request. Successful logins load preferences into App. Instances are shared
 * through getInstance, one per server string.
 */
package info.obvobex.driverapp.network

import android.content.Context
import android.util.Log

import com.google.gson.Gson

import info.obvobex.driverapp.app.App
import info.obvobex.driverapp.data.CompletedForm
import info.obvobex.formslib.models.FormSummary
import info.obvobex.lib.auth.StsaPrefs
import info.obvobex.lib.pois.network.ApiPoi
import info.obvobex.lib.pois.network.ApiPoiGroup

import java.io.IOException
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * The constructor is private, so callers go through getInstance and reuse one cookie store and
 * login session per server.
 */
class Api private constructor(
    private val context: Context,
    val server: String,
    private val logoutListener: LogoutListener? = null
) {
    /**
     * Every request method below calls through this proxy, so all requests share the cookie jar
     * and the interceptor.
     */
    val service: StsaInterface
    val okHttpClient: OkHttpClient
    /**
     * Gets its own LoginRepository built on the same service and logout listener, so its requests
     * share this instance's cookies.
     */
    val httpClient: HttpClient

    val gson = Gson()

    /**
     * Alias that returns the same client object as okHttpClient.
     */
    val client: OkHttpClient
        get() = okHttpClient

    init {
        // With ACCEPT_ALL, cookies set by login replies are kept in memory and sent with later
        // requests from this instance. A new Api instance therefore starts with no session.
        val cookieManager = CookieManager()
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
        okHttpClient = OkHttpClient.Builder()
            .cookieJar(JavaNetCookieJar(cookieManager))
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val original = chain.request()
                // Appends via=android-driver-4.3.9 to every request, login included;
                // addQueryParameter adds another copy even if the URL already has one.
                val urlBuilder = original.url.newBuilder()
                    .addQueryParameter("via", "android-driver-4.3.9")
                val request = original.newBuilder()
                    .url(urlBuilder.build())
                    .build()
                chain.proceed(request)
            }
            .build()
        // Retrofit requires the base URL to end with "/", which normalizeHost guarantees.
        val host = normalizeHost(server)

        service = Retrofit.Builder()
            .baseUrl(host)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()
            .create(StsaInterface::class.java)

        // The repository receives the same service, so it sees the cookies set by this class's
        // logins.
        val loginRepo = LoginRepository(context, service, logoutListener)

        httpClient = HttpClient(loginRepo, gson)
    }

    private fun normalizeHost(host: String): String {
        var host = host
        if (!host.startsWith("https://") && !host.startsWith("http://")) {
            host = "https://$host"
        }
        if (host.startsWith("https://https://")) {
            host = host.substring(8)
        }
        if (!host.endsWith("/")) { host += "/" }
        return host
    }

    /**
     * Makes at most two attempts. A 2xx returns the body, or "{}" parsed into T when the body is
     * null. Any other code returns the error body parsed into T, so callers read the server's
     * success flag instead of catching an exception. IOException is thrown only for transport
     * errors, a missing error body or unparseable JSON. The function is inline so T can be reified
     * for Gson.
     */
    @Throws(IOException::class)
    private inline fun <reified T : StsaApiResponse> execWithRetry(networkFunction: () -> Call<T>): T {
        var attemptsLeft = 2
        var response: T? = null
        // Trace: the first check sees 2 and leaves 1, so a 401 here triggers login. The second
        // check sees 1 and leaves 0, so a second 401 falls through to the error-body branch.
        while (attemptsLeft-- > 0) {
            val reply = networkFunction().execute()
            if (reply.isSuccessful) {
                response = reply.body()
                break
            } else if (reply.code() == HttpURLConnection.HTTP_UNAUTHORIZED && attemptsLeft > 0) {
                // The login result is not checked here. The request is repeated even if login
                // failed, and the listener has already been told when the failure was a 401.
                loginWithLogoutBroadcastOnFailure(context)
            } else {
                val resp = reply.errorBody()
                return if (resp != null) {
                    val json = resp.string()
                    try {
                        gson.fromJson(json, T::class.java)
                    } catch (parseProblem: Exception) {
                        parseProblem.printStackTrace()
                        throw IOException("Couldn't parse JSON object: $json")
                    }
                } else {
                    throw IOException("Unexpected code $reply")
                }
            }
        }
        return response ?: gson.fromJson("{}", T::class.java)
    }

    /**
     * Unlike execWithRetry, a non-401 failure only stores the error body text and does not leave
     * the loop. A failing first call is therefore made a second time, and the text of the last
     * reply is returned.
     */
    @Throws(IOException::class)
    private fun execWithRetryStr(networkFunction: () -> Call<String>): String? {
        var attemptsLeft = 2
        var response: String? = null
        while (attemptsLeft-- > 0) {
            val reply = networkFunction().execute()
            if (reply.isSuccessful) {
                response = reply.body()
                break
            } else if (reply.code() == HttpURLConnection.HTTP_UNAUTHORIZED && attemptsLeft > 0) {
                loginWithLogoutBroadcastOnFailure(context)
            } else {
                val resp = reply.errorBody()
                response = if (resp != null) {
                    resp.string()
                } else {
                    throw IOException("Unexpected code $reply")
                }
            }
        }
        return response
    }

    /**
     * Only a failed login with code 401 signals logout. Login failures with other codes leave the
     * session untouched.
     */
    @Throws(IOException::class)
    private fun loginWithLogoutBroadcastOnFailure(context: Context) {
        val response = login(context)
        if (!response.success && response.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            logoutListener?.onLogout()
        }
    }

    /**
     * Stored tokens take priority over user credentials. With neither present it reports 401,
     * which makes the caller signal logout.
     */
    @Throws(IOException::class)
    private fun login(context: Context): LoginResponse {
        val app = context.applicationContext as App
        val client = app.client
        val user = app.user
        val password = app.password
        val token = app.token
        val refreshToken = app.refreshToken

        return when {
            validTokens(token, refreshToken) -> loginWithToken(token, refreshToken)
            // validCredentials has already ruled out null and empty values, so the !! assertions
            // cannot fail here.
            validCredentials(client, user, password) -> loginWithCredentials(client!!, user!!, password!!)
            else -> LoginResponse(HttpURLConnection.HTTP_UNAUTHORIZED)
        }
    }

    private fun validTokens(token: String, refreshToken: String): Boolean {
        return token.isNotEmpty() && refreshToken.isNotEmpty()
    }

    private fun validCredentials(client: String?, user: String?, password: String?): Boolean {
        return !(client.isNullOrEmpty() || user.isNullOrEmpty() || password.isNullOrEmpty())
    }

    /**
     * A 3xx reply also counts as success. When the body is missing, the reply's HTTP code is
     * wrapped in a LoginResponse. Any exception, including one from the preferences fetch, is
     * logged and yields a default LoginResponse.
     */
    fun loginWithCredentials(client: String, user: String, password: String): LoginResponse {
        try {
            val reply = service.login(client, user, password, "1", "1").execute()
            val success = reply.isSuccessful || isRedirect(reply)
            val response = reply.body() ?: LoginResponse(reply.code())

            if (success) {
                val app = context.applicationContext as App
                app.setPrefs(prefsWithoutRetry())
            }

            return response
        } catch (e: Exception) {
            Log.e("LOGIN", e.message ?: "")
            e.printStackTrace()
            return LoginResponse()
        }
    }

    /**
     * Calls the service directly rather than through execWithRetry, so a 401 here cannot start
     * another login from inside a login. It returns null when the body is missing.
     */
    private fun prefsWithoutRetry(): StsaPrefs? {
        val reply = service.prefs().execute()
        return reply.body()?.data
    }

    /**
     * Returns null only on IOException. A non-2xx reply still gives the parsed error body.
     */
    fun prefs(): PrefsResponse? {
        var prefsResponse: PrefsResponse? = null
        try {
            prefsResponse = execWithRetry { service.prefs() }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return prefsResponse
    }

    /**
     * Integer division maps every 300–399 code to 3, e.g. 302 / 100 = 3.
     */
    private fun isRedirect(reply: Response<*>) = reply.code() / 100 == 3

    /**
     * Null means a transport or parse failure. Server-side errors arrive as a response object,
     * whose success field the caller must check.
     */
    fun getStatus(): VehicleStateResponse? {
        var vehicleStateResponse: VehicleStateResponse? = null
        try {
            vehicleStateResponse = execWithRetry { service.commandGetGlobalState() }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return vehicleStateResponse
    }

    /**
     * Returns the server's success flag, or false when the request could not be made or parsed.
     * The setters below follow the same rule.
     */
    fun setCargo(volume: Double, weight: Double): Boolean {
        return try {
            val statusApiResponse = execWithRetry { service.commandSetVolumeAndWeight(volume, weight) }
            statusApiResponse.success
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    fun setDestinationPoiStatus(destinationPoiId: Long): Boolean {
        return try {
            val statusApiResponse = execWithRetry { service.commandSetDestinationPoi(destinationPoiId) }
            statusApiResponse.success
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    fun setOdometerStatus(odometer: Double, photoInBase64: String): Boolean {
        return try {
            val statusApiResponse = execWithRetry { service.commandSetOdometer(odometer, photoInBase64) }
            return statusApiResponse.success
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    fun setStatus(status: Long): Boolean {
        return try {
            val statusApiResponse = execWithRetry { service.commandSetStatus(status) }
            return statusApiResponse.success
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * A changedSince of 0 or less requests the full list. A null body becomes "{}", which gives
     * success false and empty lists. The ids are read even when success is false, but the form
     * summaries are read only on success.
     */
    fun getForms(changedSince: Long): FormsApiResponse {
        val availableFormIds = ArrayList<Long>()
        val forms = ArrayList<FormSummary>()
        var success = false
        try {
            val networkFunction: () -> Call<String> = {
                if (changedSince > 0L) service.getForms(changedSince)
                else service.getForms()
            }
            val body = execWithRetryStr(networkFunction)
            // A body that is not JSON, such as an error page, throws JSONException. The outer
            // handler catches it, and the result keeps success false.
            val formsResponse = JSONObject(body.orEmpty())
            success = formsResponse.optBoolean("success", false)
            try {
                val array = formsResponse.optJSONArray("availableFormIds")
                if (array != null) {
                    val len = array.length()
                    for (i in 0 until len) {
                        try {
                            // Each entry goes through toString, so both numbers and numeric
                            // strings are accepted. For example, ["5", 7, "x"] yields [5, 7], and
                            // "x" is logged and skipped.
                            availableFormIds.add(array.get(i).toString().toLong())
                        } catch (e: NumberFormatException) {
                            e.printStackTrace()
                        }

                    }
                }

                val formsArray = formsResponse.optJSONArray("data")
                if (success && formsArray != null) {
                    forms.addAll(FormSummary.generateFormsSummarized(formsArray))
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                StsaApiResponse()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            StsaApiResponse()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return FormsApiResponse(success, availableFormIds, forms)
    }

    /**
     * Returns an empty list on transport failure, on an unsuccessful reply and on missing data
     * alike, so callers cannot tell these cases from "no groups".
     */
    fun getPoiGroups(changedSince: Long): List<ApiPoiGroup> {
        try {
            val networkFunction: () -> Call<PoiGroupsResponse> = {
                if (changedSince > 0L) service.getPoiGroups(changedSince)
                else service.getPoiGroups()
            }
            val poiResponse = execWithRetry(networkFunction)
            val poiGroups = poiResponse.data
            if (poiResponse.success && poiGroups != null) {
                return poiGroups
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return listOf()
    }

    /**
     * A page that fails throws IOException, so the caller does not take it for the last one.
     */
    @Throws(IOException::class)
    fun downloadPois(pageSize: Int, page: Int, changedDate: Long): List<ApiPoi> {
        // IOExceptions are logged and rethrown, and an unsuccessful reply or missing data also
        // throws. An empty list is returned only when the server reports success with empty data.
        try {
            val networkFunction: () -> Call<PoisResponse> = {
                if (changedDate > 0L) service.getPois(pageSize, page, changedDate)
                else service.getPois(pageSize, page)
            }
            val poiResponse = execWithRetry(networkFunction)
            val pois = poiResponse.data
            if (poiResponse.success && pois != null) {
                return pois
            }
        } catch (e: IOException) {
            e.printStackTrace()
            throw e
        }
        throw IOException("POI page $page not downloaded")
    }

    /**
     * A single attempt with no retry or re-login. Any non-2xx reply has no body here, so it
     * returns null.
     */
    fun versionCheck(): String? {
        try {
            return service.versionCheck("4.3.9").execute().body()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * The client version string is sent in the upload request in addition to the via query
     * parameter. A transport failure gives a default FormUploadResponse.
     */
    fun sendForm(completedForm: CompletedForm): FormUploadResponse {
        return try {
            val responseFunction: () -> Call<FormUploadResponse> = {
                service.uploadForm(
                    completedForm.id,
                    completedForm.jsonResponses,
                    completedForm.vehicleId,
                    completedForm.driverId,
                    "android-driver-4.3.9"
                )
            }
            execWithRetry(responseFunction)
        } catch (e: IOException) {
            e.printStackTrace()
            FormUploadResponse()
        }
    }

    /**
     * A server rejection comes back as the parsed error body, while a transport failure gives a
     * default StsaApiResponse.
     */
    fun submitFormPhoto(pictureId: Long, encodedPhoto: String): StsaApiResponse {
        return try {
            val networkFunction: () -> Call<StsaApiResponse> = {
                service.uploadFormPicture(pictureId, encodedPhoto)
            }
            execWithRetry(networkFunction)
        } catch (e: IOException) {
            e.printStackTrace()
            StsaApiResponse()
        }
    }

    /**
     * This and the following fetch methods share one pattern: the retried call, or a
     * default-constructed response of the same type when an IOException occurs.
     */
    fun loadStates(): StateListResponse {
        try {
            val responseFunction: () -> Call<StateListResponse> = {
                service.getStates()
            }
            return execWithRetry(responseFunction)
        } catch (e: IOException) {
            e.printStackTrace()
            return StateListResponse()
        }
    }

    fun fetchJobsAssignedToMe(): ApiJobsListResponse {
        try {
            val responseFunction: () -> Call<ApiJobsListResponse> = {
                service.fetchJobsAssignedToMe()
            }
            return execWithRetry(responseFunction)
        } catch (e: IOException) {
            e.printStackTrace()
            return ApiJobsListResponse()
        }
    }

    fun fetchJobStatuses(): ApiJobStatusesListResponse {
        try {
            val responseFunction: () -> Call<ApiJobStatusesListResponse> = {
                service.fetchJobStatuses()
            }
            return execWithRetry(responseFunction)
        } catch (e: IOException) {
            e.printStackTrace()
            return ApiJobStatusesListResponse()
        }
    }

    fun fetchJobTypes(): ApiJobTypeListResponse {
        try {
            val responseFunction: () -> Call<ApiJobTypeListResponse> = {
                service.fetchJobTypes()
            }
            return execWithRetry(responseFunction)
        } catch (e: IOException) {
            e.printStackTrace()
            return ApiJobTypeListResponse()
        }
    }

    /**
     * The reply's HTTP code overwrites whatever code the body carried. A non-2xx reply has no
     * parsed body, so the result is a default LoginResponse with that code; for a 401 the caller
     * then signals logout. Only IOException is caught here.
     */
    fun loginWithToken(token: String, refreshToken: String): LoginResponse {
        try {
            val reply = service.loginWithToken(token, refreshToken).execute()
            val response = reply.body() ?: LoginResponse()
            response.code = reply.code()

            if (response.success) {
                val app = context.applicationContext as App
                app.setPrefs(prefsWithoutRetry())
            }

            return response
        } catch (e: IOException) {
            e.printStackTrace()
            return LoginResponse()
        }
    }

    fun registerOneSignalId(uniqueId: String, oneSignalId: String): StsaApiResponse {
        try {
            // The id is URL-encoded as UTF-8 before it is handed to the service. For example, a
            // space becomes "+".
            val encodedPlayerId = URLEncoder.encode(oneSignalId, "UTF-8")
            return execWithRetry { service.registerOneSignalId(uniqueId, encodedPlayerId) }
        } catch (e: IOException) {
            e.printStackTrace()
            return StsaApiResponse()
        }
    }

    fun unregisterOneSignalId(oneSignalId: String): StsaApiResponse {
        try {
            val encodedPlayerId = URLEncoder.encode(oneSignalId, "UTF-8")
            return execWithRetry { service.unregisterOneSignalId(encodedPlayerId) }
        } catch (e: IOException) {
            e.printStackTrace()
            return StsaApiResponse()
        }
    }

    companion object {
        /**
         * Holds the most recently created instance.
         */
        private var mInstance: Api? = null

        fun getInstance(
            context: Context,
            server: String,
            logoutListener: LogoutListener
        ): Api {
            var api = mInstance
            // A new instance, with fresh cookies and no session, is created only when the server
            // string differs. For the same server, the context and listener passed by later
            // callers are ignored, and the first instance's listener stays in use.
            if (api == null || api.server != server) {
                api = Api(context, server, logoutListener)
                mInstance = api
            }
            return api
        }
    }

    /**
     * Called from loginWithLogoutBroadcastOnFailure, on whatever thread made the failing request.
     */
    interface LogoutListener {
        fun onLogout()
    }
}
