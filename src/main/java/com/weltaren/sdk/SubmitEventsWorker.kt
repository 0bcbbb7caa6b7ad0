/*
 * Sends one tracking payload as a WorkManager job, reading the JSON and the SDK key from input
 * data under the companion keys and passing them to EventsTrackingRepository. An unresolvable host
 * asks WorkManager to retry, any other error ends the job as failed with its text, and otherwise
 * it succeeds.
 */
package com.weltaren.sdk

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.weltaren.sdk.data.network.EventsTrackingRepository
import java.net.UnknownHostException

class SubmitEventsWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    private val trackingRepository: EventsTrackingRepository by lazy {
        EventsTrackingRepository()
    }

    override suspend fun doWork(): Result {
        // Both reads sit outside the try, so missing input throws instead of returning failure
        // data.
        val trackingDataJson = inputData.getString(KEY_TRACKING_DATA) ?: throw IllegalArgumentException("doWork: KEY_TRACKING_DATA is null")
        val sdkKey = inputData.getString(KEY_SDK_KEY) ?: throw IllegalArgumentException("doWork: KEY_SDK_KEY is null")

        try {
            trackingRepository.track(trackingDataJson, sdkKey)
        } catch (e: UnknownHostException) {
            // This catch must stay before Throwable, or host lookup errors would fail instead of
            // retrying.
            return Result.retry()
        } catch (e: Throwable) {

            Log.e("SubmitEventsWorker", "doWork: Error", e)
            e.printStackTrace()

            val data = workDataOf("error" to e.toString())

            return Result.failure(data)
        }


        return Result.success()
    }

    companion object {
        const val KEY_TRACKING_DATA = "TRACKING_DATA_JSON"
        const val KEY_SDK_KEY = "SDK_KEY"
    }
}
