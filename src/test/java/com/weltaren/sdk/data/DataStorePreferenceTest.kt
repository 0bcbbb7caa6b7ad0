package com.weltaren.sdk.data

import org.robolectric.RuntimeEnvironment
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
        assertEquals(Configurations(firebaseAppInstantId = ""), preferences.configurationFlow().first())
        assertFalse(preferences.isAppInstallTracked("uuid-1"))
    }
}
