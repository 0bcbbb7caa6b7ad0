/*
 * Registering a push token must send register_notification whose properties hold only that token.
 */
package com.weltaren.sdk

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class RegisterPushNotificationTest : ExampleAppTest() {

    @Test
    fun pushTokenTracksRegisterNotification() {
        DataSenses.registerPushNotification("push-token-1")
        assertEquals(Json.parseToJsonElement("""{"notification_token":"push-token-1"}"""), properties("register_notification"))
    }
}
