/*
 * Starts DataSenses as the example app does and checks what init stores in DataStorePreference and
 * what reaches the collection server as app_launched. An event tracked right after init must
 * arrive with the same client id, the stored UUID.
 */
package com.weltaren.sdk

import com.weltaren.example.ExampleHost
import com.weltaren.sdk.data.DataStorePreference
import com.weltaren.stubs.CollectionServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InitTest {

    @Test
    fun initStoresClientInfoAndTracksAppLaunched() = CollectionServer().use { server -> runBlocking {
        val application = RuntimeEnvironment.getApplication()
        // The empty key is rejected before the phone is even prepared.
        assertThrows(IllegalArgumentException::class.java) { DataSenses.init(application, "") }
        ExampleHost.preparePhone(application)
        DataSenses.init(application, ExampleHost.SDK_KEY)
        // Tracked at once, it waits until the UUID and client info are stored.
        DataSenses.trackEvent("screen_viewed", mapOf("screen" to "home"))

        val launched = ExampleHost.awaitEvent(server, "app_launched")
        assertEquals(ExampleHost.SDK_KEY, launched.sdkKey)
        // A fresh DataStorePreference reads the configuration that init stored.
        val stored = DataStorePreference(application).configurationFlow().first()!!
        assertEquals(stored.userUUID, launched["client_id"])
        assertEquals(stored.firebaseAppInstantId, launched["app_instance_id"])
        assertEquals("1.0", launched["app_version"])
        assertEquals("com.weltaren.example", stored.clientPackageName)
        // WiFi comes from the network that preparePhone sets up.
        assertEquals("WiFi", stored.networkType)
        assertEquals("32", stored.deviceColorDepth)
        // No advertising id is available here, so the stored value is the failure text.
        assertEquals("failed to fetch GAID", stored.gaid)
        listOf(stored.firebaseAppInstantId, stored.deviceCpu, stored.deviceMemory, stored.deviceBatteryStatus, stored.deviceDensityDpi)
            .forEach { assertNotEquals("", it) }
        assertTrue(stored.screenWidth > 0 && stored.screenHeight > 0)

        // One client id, the stored UUID, on every event.
        ExampleHost.awaitEvent(server, "screen_viewed")
        // A one-element set means app_launched and screen_viewed both carried the stored UUID.
        assertEquals(setOf(stored.userUUID), server.received.map { it["client_id"] }.toSet())
    } }
}
