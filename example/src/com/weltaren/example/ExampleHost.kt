package com.weltaren.example

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import com.facebook.internal.FacebookInitProvider
import com.google.android.gms.measurement.AppMeasurementService
import com.weltaren.sdk.DataSenses
import com.weltaren.stubs.CollectionServer
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The example host app under Robolectric: first the part a phone plays for an installed app, then
 * what the app itself does with the SDK.
 */
object ExampleHost {
    const val SDK_KEY = "example-sdk-key"

    /** Permissions granted at install, a validated network, WorkManager, Google's measurement service and Facebook's init provider. */
    fun preparePhone(application: Application) {
        shadowOf(application).grantPermissions(
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK
        )
        val connectivityManager = application.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)

        WorkManager.initialize(application, Configuration.Builder().setDefaultProcessName(application.packageName).build())

        val measurement = Robolectric.buildService(AppMeasurementService::class.java).create().get()
        shadowOf(application).setComponentNameAndServiceForBindService(
            ComponentName(application, AppMeasurementService::class.java),
            measurement.onBind(Intent("com.google.android.gms.measurement.START")),
        )
        Robolectric.setupContentProvider(FacebookInitProvider::class.java)
    }

    /** What the app does: start the SDK, then identify the user and track what happens. */
    fun runApp(application: Application, server: CollectionServer) {
        DataSenses.init(application, SDK_KEY)
        awaitEvent(server, "app_launched")

        runBlocking { DataSenses.setUserId("customer-42").join() }
        DataSenses.trackEvent("purchase", mapOf("sku" to "A-1", "price" to 9.5, "tags" to listOf("new", "sale")))
        DataSenses.trackEvent("add_to_cart", mapOf("sku" to "B-2", "quantity" to 3))
        DataSenses.registerPushNotification("push-token-1")
        DataSenses.trackDeepLinkEvent(Uri.parse("https://shop.example/offers?utm_source=newsletter&utm_campaign=winter"))
        listOf("purchase", "add_to_cart", "register_notification", "utm_visited").forEach { awaitEvent(server, it) }
    }

    /** Runs the main looper, as a phone does, until an event of that name has reached the server. */
    fun awaitEvent(server: CollectionServer, eventName: String): CollectionServer.ReceivedEvent {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            server.received.firstOrNull { it["event_name"] == eventName }?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no $eventName event reached the collection server")
    }
}
