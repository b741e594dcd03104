package info.obvobex.lib.auth

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParseException
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.io.IOException

class AuthApiCallHandler(okHttpClient: OkHttpClient,
                              private val sessionData: SessionData) {

    /**
     * Retrofit picks the first converter that accepts a type, so the scalars converter placed
     * before Gson returns String-typed calls as raw text.
     */
    private val service: LoginService =
        Retrofit.Builder()
            .baseUrl(sessionData.baseUrl())
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()
            .create(LoginService::class.java)


    /**
     * Never throws: an exception, a status outside 2xx/3xx or an empty body all yield a default
     * StsaApiResponse().
     */
    fun login(): StsaApiResponse {
        try {
            val response: Response<StsaApiResponse> = service.login(sessionData.credentials()).execute()
            // A 3xx counts as success here (302 / 100 == 3), but a body is still required.
            val success = response.isSuccessful || isRedirect(response)
            val body = response.body()
            if (!success || body == null) {
                return StsaApiResponse()
            }
            return body
        } catch (e: Exception) {
            Log.e("LOGIN", e.message ?: "")
            e.printStackTrace()
            return StsaApiResponse()
        }
    }

    private fun isRedirect(response:Response<*>) = response.code() / 100 == 3

    // Runs the call at most twice; a 401 on the first attempt triggers a re-login before retrying.
    @Throws(IOException::class)
    inline fun <reified T : StsaApiResponse> execWithRetry(networkFunction: () -> Call<T>): T
    {
        val gson = Gson()
        var retries = 0
        var parsedResponse: T? = null
        // retries is incremented in the test, so it reads 1 on the first pass and 2 on the second;
        // only the first pass can re-login on 401.
        while (retries++ < 2) {
            val response = networkFunction().execute()
            val code = response.code()
            if (response.isSuccessful) {
                parsedResponse = response.body()
                parsedResponse?.code(code)
                break
            } else if (code == 401 && retries == 1) {
                login()
            } else {
                val errorBody =
                    response.errorBody() ?: throw IOException("Unexpected code $response")
                val errorJson = errorBody.string()
                try {
                    // Error bodies are parsed into T as well, so a failed call returns the
                    // server's error with its status code. It throws only when the error body is
                    // missing or is not JSON.
                    parsedResponse = gson.fromJson(
                        errorJson,
                        T::class.java
                    )
                    parsedResponse?.code(response.code())
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                    throw IOException("Couldn't parse JSON object: $errorJson")
                }
                break
            }
        }
        // parsedResponse stays null when a reply has an empty body, and a new T is returned then.
        return parsedResponse ?: T::class.java.getDeclaredConstructor().newInstance()
    }

    /**
     * Runs [call], and once more after a re-login when the first reply is a 401. An error reply is
     * parsed into [clazz] with its status code; an empty successful body gives a new [clazz].
     */
    @Throws(IOException::class)
    fun <T : StsaApiResponse> callApi(clazz: Class<T>, call: () -> Response<T>): T {
        var response = call()
        if (response.code() == 401) {
            login()
            response = call()
        }
        val parsedResponse = if (response.isSuccessful) {
            response.body()
        } else {
            val errorJson = response.errorBody()?.string() ?: throw IOException("Unexpected code $response")
            try {
                Gson().fromJson(errorJson, clazz)
            } catch (e: JsonParseException) {
                throw IOException("Couldn't parse JSON object: $errorJson")
            }
        }
        return (parsedResponse ?: clazz.getDeclaredConstructor().newInstance()).also {
            it.code(response.code())
        }
    }

    /**
     * Same two-attempt flow as execWithRetry. On failure it returns the raw error body text, and
     * null when a successful body is empty.
     */
    @Throws(IOException::class)
    fun execWithRetryStr(networkFunction: () -> Call<String>): String?
    {
        var retries = 0
        var responseString: String? = null
        while (retries++ < 2) {
            val response = networkFunction().execute()
            if (response.isSuccessful) {
                responseString = response.body()
                break
            } else if (response.code() == 401 && retries == 1) {
                login()
            } else {
                val errorBody =
                    response.errorBody() ?: throw IOException("Unexpected code $response")
                responseString = errorBody.string()
                // TODO: maybe analyze the error, add the code to the response string and parse string
                //  to app response?
                break
            }
        }
        return responseString
    }
}
