package info.obvobex.driverapp.network

import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.io.IOException
import java.net.HttpURLConnection
import retrofit2.Call
import retrofit2.Response

class HttpClient(val loginRepository: LoginRepository, val gson: Gson) {
    /**
     * Makes at most two calls, and retries only after a 401 on the first, following a re-login.
     * Any other failure returns parseErrors. reified is needed so parseErrors can get T's class.
     */
    inline fun <reified T: StsaApiResponse>execWithRetry(networkFunction: () -> Call<T>): T {
        var response: T? = null

        repeat(2) { i ->
            var r =  networkFunction().execute()

            response = r.body()
            if(r.isSuccessful) {
                //Return early because request was successful
                //Very unlikely we see a successful request with no response body
                return response ?: parseErrors(r)
            } else if(r.code() == HttpURLConnection.HTTP_UNAUTHORIZED && i == 0) {
                // networkFunction must build a new Call on each attempt, because a Retrofit Call
                // cannot be executed twice.
                loginRepository.loginWithLogoutBroadcastOnFailure()
            }
            else { //HTTP call failed but not because of missing authorization
                return parseErrors(r)
            }
        }

        if(response ==  null) //Small precaution
            response = StsaApiResponse() as T

        return response as T
    }

    /**
     * Runs the call; after a 401 logs in again (logging out when that is refused) and runs it once
     * more.
     */
    fun <T> callWithRelogin(call: () -> Response<T>): Response<T> {
        val response = call()
        if (response.code() != HttpURLConnection.HTTP_UNAUTHORIZED) return response
        loginRepository.loginWithLogoutBroadcastOnFailure()
        return call()
    }

    /**
     * The body of a 2xx reply, or the error body as errorParser reads it. A reply whose error says
     * duplicate throws DuplicateResponseException.
     */
    fun <T : StsaApiResponse> withLogoutOn401AndRetry(errorParser: (Gson, String) -> T?, call: () -> Response<T>): T {
        val response = readReply(callWithRelogin(call)) { errorParser(gson, it) }
        if (!response.success && response.errorMsg?.contains("duplicate", ignoreCase = true) == true) {
            throw DuplicateResponseException()
        }
        return response
    }

    /**
     * The body of a 2xx reply, or the error body read as T. Throws only IOException.
     */
    inline fun <reified T : StsaApiResponse> exec(noinline call: () -> Response<T>): T =
        readReply(callWithRelogin(call)) { gson.fromJson(it, T::class.java) }

    /**
     * A reply without a readable body throws RetryableHttpException (5xx) or
     * NotRetryableHttpException.
     */
    fun <T : StsaApiResponse> readReply(response: Response<T>, errorParser: (String) -> T?): T {
        response.body()?.let { return it }
        val json = response.errorBody()?.string().orEmpty()
        val parsed = try {
            errorParser(json)
        } catch (e: JsonParseException) {
            null
        }
        return parsed ?: throw if (response.code() >= 500) RetryableHttpException(response.code(), json)
            else NotRetryableHttpException(response.code(), json)
    }

    open class HttpException(val code: Int, message: String?): IOException(message)
    class RetryableHttpException(code: Int, message: String?): HttpException(code, message)
    class NotRetryableHttpException(code: Int, message: String?): HttpException(code, message)

    /**
     * Turns an error response into a T parsed from its error body. Throws IOException when there
     * is no error body, and Exception when the JSON does not parse.
     */
    inline fun <reified T: StsaApiResponse>parseErrors(response: Response<T>): T {
        val jsonStr = response.errorBody()?.string() ?: throw IOException("Unexpected code $response")
        try {
            return gson.fromJson(jsonStr, T::class.java)
        }catch(e: Exception) {
            e.printStackTrace()
            throw Exception("Couldn't parse JSON object: $jsonStr")
        }
    }

    fun execWithRetryStr(networkFunction: () -> Call<String>): String? {
        var response: String? = null

        // Unlike execWithRetry, any failure on the first attempt leads to a second call, but only
        // a 401 re-logs in first. The last failure's error body is returned.
        repeat(2) { i ->
            var r =  networkFunction().execute()

            response = r.body()
            if(r.isSuccessful) {
                return response
            } else if(r.code() == HttpURLConnection.HTTP_UNAUTHORIZED && i == 0) {
                loginRepository.loginWithLogoutBroadcastOnFailure()
            }
            else
                response = r.errorBody()?.string() ?: throw IOException("Unexpected code $r")
        }

        return response
    }

}
