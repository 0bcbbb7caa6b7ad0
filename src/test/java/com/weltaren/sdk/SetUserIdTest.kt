package com.weltaren.sdk

import com.weltaren.example.ExampleHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class SetUserIdTest : ExampleAppTest() {

    @Test
    fun eventsAfterSetUserIdCarryTheCustomerId() = runBlocking {
        assertEquals("", ExampleHost.awaitEvent(server, "app_launched")["customer_id"])
        DataSenses.setUserId("customer-42").join()
        DataSenses.trackEvent("profile_viewed", emptyMap<String, Any>())
        assertEquals("customer-42", ExampleHost.awaitEvent(server, "profile_viewed")["customer_id"])
    }
}
