/*
 * Uploads stored form pictures whose row ids arrive as input data. For each id it loads the row,
 * encodes the image and submits it. The row is deleted after a successful upload, or when encoding
 * returns null. A failed upload turns the result into retry but does not stop the other ids.
 * schedulePicturesUpload packs the ids into the request's input.
 */
package info.obvobex.driverapp.services

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import info.obvobex.driverapp.app.App
import info.obvobex.driverapp.data.AppDb
import info.obvobex.formslib.utils.ImageUtils

class FormsPicturesUploadWorker(val context: Context, params: WorkerParameters):
    Worker(context, params) {
    override fun doWork(): Result {
        val composePictureResponseDao = AppDb.getInstance(context).composedPictureResponseDao()
        var result = Result.success()

        // Null when no ids were given, in which case the worker succeeds without doing anything.
        val picturesIds = inputData.getLongArray(DATA_PICTURE_IDS)

        if(picturesIds != null) {
            picturesIds.forEach {
                val pictureResponse = composePictureResponseDao.getById(it)
                if(pictureResponse != null) {
                    val encodedThumbnail = ImageUtils.getEncodedBitmap(context, pictureResponse.uri, pictureResponse.path)
                    if (encodedThumbnail != null) {
                        val app = context.applicationContext as App
                        val submitPictureResponse = app.api.submitFormPhoto(pictureResponse.pictureId, encodedThumbnail)
                        if(submitPictureResponse.success) {
                            composePictureResponseDao.delete(pictureResponse)
                        } else {
                            // A retry reruns with the same ids, and rows already deleted are
                            // skipped when getById returns null.
                            result = Result.retry()
                        }
                    } else {
                        // A picture that cannot be encoded is dropped rather than retried.
                        composePictureResponseDao.delete(pictureResponse)
                    }
                }
            }
        }
        return result
    }

    companion object {
        private const val DATA_PICTURE_IDS: String = "data_picture_ids"

        fun schedulePicturesUpload(ids: List<Long>) {
            val req = OneTimeWorkRequest.Builder(FormsPicturesUploadWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(Data.Builder().putLongArray(DATA_PICTURE_IDS, ids.toLongArray()).build())
                .build()
            // No tag or cancellation is used here, so several upload requests can be queued at
            // once.
            WorkManager.getInstance().enqueue(req)
        }
    }
}
