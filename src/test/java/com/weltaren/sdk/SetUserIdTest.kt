/*
 * A customer id set right after init, before app_launched arrives, must be stored and sent as
 * customer_id on later events.
 */
package com.weltaren.sdk

import com.weltaren.example.ExampleHost
import com.weltaren.stubs.CollectionServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SetUserIdTest {

    @Test
    fun eventsAfterSetUserIdCarryTheCustomerId() = CollectionServer().use { server -> runBlocking {
        val application = RuntimeEnvironment.getApplication()
        ExampleHost.preparePhone(application)
        DataSenses.init(application, ExampleHost.SDK_KEY)
        // Set at once, before Firebase's id has arrived, it waits until init has stored the client info.
        val userIdSet = DataSenses.setUserId("customer-42")
        ExampleHost.awaitEvent(server, "app_launched")
        // Joining the Job makes sure the id is stored before profile_viewed is tracked.
        userIdSet.join()
        DataSenses.trackEvent("profile_viewed", emptyMap<String, Any>())
        assertEquals("customer-42", ExampleHost.awaitEvent(server, "profile_viewed")["customer_id"])
    } }
}
