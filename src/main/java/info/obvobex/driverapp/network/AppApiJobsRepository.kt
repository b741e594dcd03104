/*
 * Sends and fetches jobs through StsaInterface calls wrapped in
 * HttpClient.withLogoutOn401AndRetry, whose first lambda parses an error body into the expected
 * response type. Create and update run inside execAndHandleExceptions, which turns results and
 * caught exceptions into SendResult values; fetches return response data or null. createJob also
 * writes the server-assigned id onto the given job.
 */
package info.obvobex.driverapp.network

import android.util.Log

import com.google.gson.JsonParseException

import info.obvobex.apirepository.ApiJobsRepository
import info.obvobex.apirepository.model.ApiJob
import info.obvobex.apirepository.model.SendResult
import info.obvobex.apirepository.toMap

import java.io.IOException

class AppApiJobsRepository(private val service: StsaInterface, private val httpClient: HttpClient) :
        ApiJobsRepository {

    override fun createJob(job: ApiJob): SendResult = execAndHandleExceptions {
        val response: CreateJobResponse = httpClient.withLogoutOn401AndRetry({ gson, error ->
            gson.fromJson(error, CreateJobResponse::class.java)
        }) {
            service.createJob(job.toMap()).execute()
        }
        // newId is null whenever success is false, giving FAIL_MANUAL rather than a retryable
        // result.
        val newId = if (response.success) response.data.id else null
        if (newId != null) {
            // Stored on the caller's job so updateJob can later address it by id.
            job.id = newId
            SendResult(SendResult.Type.SUCCESS, id = newId)
        } else SendResult(SendResult.Type.FAIL_MANUAL)
    }

    override fun updateJob(job: ApiJob): SendResult = execAndHandleExceptions {
        // Without an id, the update fails manually before any network call.
        val id = job.id ?: return@execAndHandleExceptions SendResult(SendResult.Type.FAIL_MANUAL)
        val response: EditJobResponse = httpClient.withLogoutOn401AndRetry({ gson, error ->
            gson.fromJson(error, EditJobResponse::class.java)
        }) {
            service.updateJob(id, job.toMap()).execute()
        }
        if (response.success) {
            // Keeps the local id when the response data has none.
            SendResult(SendResult.Type.SUCCESS, id = response.data.id ?: id)
        } else {
            // A failed update, unlike a failed create, is marked FAIL_BACKOFF, carrying the error
            // message or an empty string.
            SendResult(SendResult.Type.FAIL_BACKOFF, response.errorMsg ?: "")
        }
    }

    /**
     * Every caught exception is printed and yields null.
     */
    override fun fetchById(id: Long): ApiJob? {
        try {
            val response = httpClient.withLogoutOn401AndRetry({ gson, error ->
                gson.fromJson(error, ApiJobResponse::class.java)
            }) {
                service.fetchByJobId(id).execute()
            }
            return response.data
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JsonParseException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Only IOException yields null here; a JsonParseException or other exception reaches the
     * caller.
     */
    override suspend fun fetchJobsAssignedToMe(changedDate: Long): List<ApiJob>? {
        try {
            val response: ApiJobsListResponse = httpClient.withLogoutOn401AndRetry({ gson, error ->
                gson.fromJson(error, ApiJobsListResponse::class.java)
            }) {
                service.fetchJobsAssignedToMe().execute()
            }
            return response.data
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }


    /**
     * Duplicate responses count as SUCCESS with no id; retryable HTTP, IO and parse errors become
     * FAIL_BACKOFF; non-retryable HTTP errors become FAIL_MANUAL; anything else propagates.
     */
    private fun execAndHandleExceptions(block: () -> SendResult): SendResult {
        try {
            return block.invoke()
        } catch (e: DuplicateResponseException) {
            return SendResult(SendResult.Type.SUCCESS)
        } catch (e: HttpClient.RetryableHttpException) {
            Log.w("AppApiJobsRepository", "RetryableHttpException")
            return SendResult(SendResult.Type.FAIL_BACKOFF, e.message ?: "")
        } catch (e: HttpClient.NotRetryableHttpException) {
            Log.w("AppApiJobsRepository", "NotRetryableHttpException")
            return SendResult(SendResult.Type.FAIL_MANUAL, e.message ?: "")
        } catch (e: IOException) {
            Log.w("AppApiJobsRepository", "IOException")
            return SendResult(SendResult.Type.FAIL_BACKOFF, e.message ?: "")
        } catch (e: JsonParseException) {
            Log.w("AppApiJobsRepository", "JsonParseException")
            return SendResult(SendResult.Type.FAIL_BACKOFF, e.message ?: "")
        }
    }

}
