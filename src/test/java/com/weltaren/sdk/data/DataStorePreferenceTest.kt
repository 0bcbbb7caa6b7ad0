/*
 * Checks DataStorePreference on Robolectric's application: values written through one instance are
 * read back by a new one, and clear restores the defaults and the per-UUID install flags. Setters
 * for different fields running at once on Dispatchers.IO must not overwrite each other. The
 * instances share stored data, so a clear through one is seen by the other.
 */
package com.weltaren.sdk.data

import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataStorePreferenceTest {

    @Test
    fun settersAreKeptAcrossInstancesAndClearGivesTheDefaults() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val preferences = DataStorePreference(context)
        preferences.setSdkKey("key-1")
        preferences.setUserUUID("uuid-1")
        preferences.setUserId("user-1")
        preferences.setScreenWidth(1080)
        preferences.setScreenHeight(1920)
        preferences.setFirebaseAppInstantId("firebase-1")
        preferences.setNetworkType("WiFi")
        preferences.setDeviceCpu("x86_64")
        preferences.setAppInstallTracked("uuid-1")

        // A second instance on the same context reads what the first wrote, as the app would after
        // a restart.
        val restarted = DataStorePreference(context)
        assertEquals("key-1", restarted.getSdkKey())
        assertEquals("uuid-1", restarted.getUserUUID())
        assertEquals("user-1", restarted.getUserId())
        assertEquals(1080, restarted.getScreenWidth())
        assertEquals(1920, restarted.getScreenHeight())
        assertEquals("firebase-1", restarted.getFirebaseAppInstantId())
        assertEquals("WiFi", restarted.getNetworkType())
        assertEquals("x86_64", restarted.getDeviceCpu())
        // A field never set keeps its default.
        assertEquals("", restarted.getNetworkCarrier())
        assertEquals("key-1", restarted.configurationFlow().first()!!.sdkKey)
        // Install tracking is kept per UUID.
        assertTrue(restarted.isAppInstallTracked("uuid-1"))
        assertFalse(restarted.isAppInstallTracked("uuid-2"))

        restarted.clear()
        // Read through the first instance, not the cleared one: the configuration equals a default
        // Configurations with only firebaseAppInstantId given.
        assertEquals(Configurations(firebaseAppInstantId = ""), preferences.configurationFlow().first())
        assertFalse(preferences.isAppInstallTracked("uuid-1"))

        // Setters running at once from several coroutines each keep their field.
        listOf<suspend () -> Unit>(
            { preferences.setSdkKey("key-2") }, { preferences.setUserId("user-2") }, { preferences.setGaId("gaid-2") },
            { preferences.setNetworkCarrier("carrier-2") }, { preferences.setDeviceCpu("cpu-2") }, { preferences.setDeviceMemory("memory-2") },
        ).map { async(Dispatchers.IO) { it() } }.awaitAll()
        // Each field holds the value its own coroutine set, so no write lost another.
        assertEquals(
            listOf("key-2", "user-2", "gaid-2", "carrier-2", "cpu-2", "memory-2"),
            listOf(preferences.getSdkKey(), preferences.getUserId(), preferences.getGaId(), preferences.getNetworkCarrier(), preferences.getDeviceCpu(), preferences.getDeviceMemory()),
        )
    }
}
