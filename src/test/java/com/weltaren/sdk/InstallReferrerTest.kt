/*
 * Checks app_installed as built from the Play Store install referrer: its raw payload and its utm
 * params. A second init for the same UUID must neither ask the store again nor send another
 * app_installed. A referrer given as a full URI must yield the same params.
 */
package com.weltaren.sdk

import com.weltaren.example.ExampleHost
import com.weltaren.sdk.data.DataStorePreference
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

/** The referrer's params as app_installed carries them, whatever form the referrer takes. */
val referrerParams = mapOf("utm_source" to "google", "utm_medium" to "cpc", "utm_campaign" to "launch")

/**
 * Keeps every key but raw_payload and takes each value's text; a value that is not a JSON
 * primitive makes jsonPrimitive throw.
 */
fun JsonObject.params() = filterKeys { it != "raw_payload" }.mapValues { (_, value) -> value.jsonPrimitive.content }

class InstallReferrerTest : ExampleAppTest() {

    @Test
    fun appInstalledIsSentOnceForTheUserUuid() = runBlocking {
        val installed = properties("app_installed")
        // The times preparePhone gives the store service come back multiplied by 1000, so
        // 1_700_000_000 becomes 1700000000000.
        val rawPayload = """{"referrer_uri":"${ExampleHost.REFERRER}","referrer_click_time":1700000000000,""" +
            """"app_install_time":1700000100000,"instant_experience_launch":false}"""
        assertEquals(Json.parseToJsonElement(rawPayload), installed["raw_payload"])
        assertEquals(referrerParams, installed.params())

        val preferences = DataStorePreference(application)
        val uuid = preferences.getUserUUID()
        // Polls every 50 ms, for up to 10 seconds, until the install flag for this UUID is stored,
        // before the second init.
        withTimeout(10_000) { while (!preferences.isAppInstallTracked(uuid)) delay(50) }

        // A later start for the same UUID does not ask for the referrer again (Facebook's SDK asks too).
        val requests = playStore.requests.size
        DataSenses.init(application, ExampleHost.SDK_KEY)
        ExampleHost.awaitEvent(server, "app_launched", count = 2)
        assertEquals(requests, playStore.requests.size)
        // Exactly one app_installed across both launches.
        assertEquals(1, server.received.count { it["event_name"] == "app_installed" })
    }
}

class InstallReferrerUriTest : ExampleAppTest() {
    override val referrer = "https://play.example/store/apps?utm_source=google&utm_medium=cpc&utm_campaign=launch"

    @Test
    fun referrerGivenAsFullUriYieldsTheSameParams() {
        assertEquals(referrerParams, properties("app_installed").params())
    }
}
