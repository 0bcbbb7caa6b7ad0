/*
 * Checks the SDK's network helpers on a Robolectric application. The network type comes from the
 * permission, the active network and its transports, and network info pairs the carrier name with
 * that type. useTransports replaces the active network's capabilities, so each call sets the whole
 * transport set.
 */
package com.weltaren.sdk

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class HelperFunctionsTest {

    private val application = RuntimeEnvironment.getApplication()
    private val connectivityManager =
        application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun useTransports(vararg transports: Int) {
        // Starts from empty capabilities, so only the given transports apply and nothing from an
        // earlier call carries over.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        transports.forEach { shadowOf(capabilities).addTransportType(it) }
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
    }

    @Test
    fun networkInfoReportsCarrierAndNetworkType() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        val telephonyManager = application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        shadowOf(telephonyManager).setNetworkOperatorName("Carrier One")
        // A cellular-only network is reported as Mobile Data, with the carrier taken from the
        // telephony operator name.
        useTransports(NetworkCapabilities.TRANSPORT_CELLULAR)

        assertEquals(NetworkInfo("Carrier One", "Mobile Data"), application.getNetworkInfo())
    }

    @Test
    fun networkTypeFollowsTransportsPermissionAndNetwork() {
        // Robolectric grants no permission until asked, so the check fails first and yields the
        // missing-permission text.
        assertFalse(application.isPermissionGranted(Manifest.permission.ACCESS_NETWORK_STATE))
        assertEquals("Missing permission to access network state", application.getNetworkType())

        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        assertTrue(application.isPermissionGranted(Manifest.permission.ACCESS_NETWORK_STATE))
        // WiFi wins over cellular; other transports are unknown.
        useTransports(NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_WIFI)
        assertEquals("WiFi", application.getNetworkType())
        useTransports(NetworkCapabilities.TRANSPORT_ETHERNET)
        assertEquals("Unknown", application.getNetworkType())

        // With the default network inactive and no active network info, the helper reports no
        // network, even though an ethernet network was set just before.
        shadowOf(connectivityManager).setDefaultNetworkActive(false)
        shadowOf(connectivityManager).setActiveNetworkInfo(null)
        assertEquals("No network available", application.getNetworkType())
    }
}
