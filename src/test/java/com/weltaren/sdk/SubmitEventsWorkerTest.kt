/*
 * Runs SubmitEventsWorker in two ways. Enqueued through WorkManager, the given JSON and key must
 * reach the collection server unchanged. Run directly, a failed post must end in Result.Failure
 * with the error text under error. The direct runs use TestListenableWorkerBuilder and call doWork
 * themselves, without WorkManager.
 */
package com.weltaren.sdk

import androidx.work.Constraints
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.weltaren.example.ExampleHost
import com.weltaren.stubs.CollectionServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SubmitEventsWorkerTest {

    private val application = RuntimeEnvironment.getApplication()
    /**
     * The test compares the body the server received with this JSON.
     */
    private val json = """{"event_name":"purchase","event_properties":{"sku":"A-1"},"client_id":"uuid-1"}"""

    @Test
    fun enqueuedEventReachesTheCollectionServer() = CollectionServer().use { server ->
        ExampleHost.preparePhone(application)
        val request = OneTimeWorkRequest.Builder(SubmitEventsWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInputData(workDataOf(SubmitEventsWorker.KEY_TRACKING_DATA to json, SubmitEventsWorker.KEY_SDK_KEY to "key-1"))
            .build()
        // Enqueueing alone does not deliver the event; awaitEvent idles the main looper and polls
        // until the server has it.
        WorkManager.getInstance(application).enqueue(request)

        val received = ExampleHost.awaitEvent(server, "purchase")
        assertEquals("key-1", received.sdkKey)
        assertEquals(Json.parseToJsonElement(json), received.event)
    }

    @Test
    fun failedDeliveryReturnsFailureWithTheErrorText() = runBlocking {
        val worker = TestListenableWorkerBuilder<SubmitEventsWorker>(application)
            .setInputData(workDataOf(SubmitEventsWorker.KEY_TRACKING_DATA to json, SubmitEventsWorker.KEY_SDK_KEY to "key-1"))
            .build()
        // No server listens on this machine for the collection server's name.
        val result = worker.doWork()
        assertTrue(result is Result.Failure)
        // The error text carries the exception's class name.
        assertTrue(result.outputData.getString("error")!!.contains("ConnectException"))

        // The collection server refuses an event without a key.
        CollectionServer().use {
            val refused = TestListenableWorkerBuilder<SubmitEventsWorker>(application)
                .setInputData(workDataOf(SubmitEventsWorker.KEY_TRACKING_DATA to json, SubmitEventsWorker.KEY_SDK_KEY to ""))
                .build().doWork()
            assertTrue(refused is Result.Failure)
            // The server's 401 status shows up in the error text.
            assertTrue(refused.outputData.getString("error")!!.contains("401"))
        }
    }
}
