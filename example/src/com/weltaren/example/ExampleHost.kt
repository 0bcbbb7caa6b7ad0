/*
 * Plays the phone for the example app under Robolectric, then drives the app through the SDK and
 * waits on the collection server for each expected event. preparePhone must run before runApp or
 * DataSenses.init, because it grants permissions, sets the network, initializes WorkManager and
 * registers the services the SDK binds to. The test base class repeats these steps, so SDK_KEY and
 * REFERRER are the values tests compare against. awaitEvent waits by advancing the main looper
 * itself while polling the server's received list.
 */
package com.weltaren.example

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import com.facebook.internal.FacebookInitProvider
import com.google.android.gms.measurement.AppMeasurementService
import com.weltaren.sdk.DataSenses
import com.weltaren.sdk.deeplink.DeepLink
import com.weltaren.sdk.deeplink.DeepLinkHandlerActivity
import com.weltaren.sdk.deeplink.DeepLinkListener
import com.weltaren.stubs.CollectionServer
import com.weltaren.stubs.PlayStoreInstallReferrerService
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
    /**
     * Given in query-string form; InstallReferrerTest expects app_installed to carry these three
     * utm params.
     */
    const val REFERRER = "utm_source=google&utm_medium=cpc&utm_campaign=launch"

    /**
     * Permissions granted at install, a validated network, WorkManager, Google's measurement
     * service, Facebook's init provider and the Play Store that installed the app from [referrer].
     */
    fun preparePhone(application: Application, referrer: String = REFERRER): PlayStoreInstallReferrerService {
        // Robolectric grants no permissions until asked; without ACCESS_NETWORK_STATE the SDK
        // reports a missing permission as its network type, as HelperFunctionsTest shows.
        shadowOf(application).grantPermissions(
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK
        )
        val connectivityManager = application.getSystemService(ConnectivityManager::class.java)!!
        // InitTest expects the stored network type to be WiFi, which comes from this transport.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)

        // Initialized by hand before DataSenses.init, so that WorkManager.getInstance finds an
        // instance.
        WorkManager.initialize(application, Configuration.Builder().setDefaultProcessName(application.packageName).build())

        val measurement = Robolectric.buildService(AppMeasurementService::class.java).create().get()
        // Any bindService to the measurement service component now gets the binder of the service
        // created above.
        shadowOf(application).setComponentNameAndServiceForBindService(
            ComponentName(application, AppMeasurementService::class.java),
            measurement.onBind(Intent("com.google.android.gms.measurement.START")),
        )
        // Creates the provider and runs its onCreate, as the system does for providers at app
        // start.
        Robolectric.setupContentProvider(FacebookInitProvider::class.java)

        // Returned so tests can count the referrer requests; InstallReferrerTest finds the two
        // times given here in app_installed's raw payload, multiplied by 1000.
        val playStore = PlayStoreInstallReferrerService(referrer, 1_700_000_000, 1_700_000_100, false)
        val component = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val packageManager = shadowOf(application.packageManager)
        @Suppress("DEPRECATION")
        packageManager.installPackage(PackageInfo().apply {
            packageName = component.packageName
            versionCode = 80837300
            applicationInfo = ApplicationInfo().apply { packageName = component.packageName }
        })
        val bindIntent = Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(component)
        // Lets the bind intent resolve to the store's referrer service; the call below hands
        // playStore over as the bound service.
        packageManager.addResolveInfoForIntent(bindIntent, ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = component.packageName; name = component.className }
        })
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bindIntent, component, playStore)
        return playStore
    }

    /** What the app does: start the SDK, then identify the user and track what happens. */
    fun runApp(application: Application, server: CollectionServer) {
        DataSenses.init(application, SDK_KEY)
        awaitEvent(server, "app_launched")

        // setUserId returns a Job; joining it stores the customer id before the next events are
        // tracked, so they carry it.
        runBlocking { DataSenses.setUserId("customer-42").join() }
        DataSenses.trackEvent("purchase", mapOf("sku" to "A-1", "price" to 9.5, "tags" to listOf("new", "sale")))
        DataSenses.trackEvent("add_to_cart", mapOf("sku" to "B-2", "quantity" to 3))
        DataSenses.registerPushNotification("push-token-1")
        DataSenses.trackDeepLinkEvent(Uri.parse("https://shop.example/offers?utm_source=newsletter&utm_campaign=winter"))

        // A deep link of the app's scheme opens it through the SDK's DeepLinkHandlerActivity.
        DataSenses.setDeepLinkListener(object : DeepLinkListener {
            override fun onDeepLinkEvent(deepLink: DeepLink) = println("deep link listener: $deepLink params=${deepLink.getParams()}")
        })
        val deepLink = Intent(Intent.ACTION_VIEW, Uri.parse("exampleshop://offers/spring?utm_source=sms"))
        // setup takes the activity through create, start and resume; it passes the link to the
        // listener above, starts the launch activity and tracks a second utm_visited.
        Robolectric.buildActivity(DeepLinkHandlerActivity::class.java, deepLink.setPackage(application.packageName)).setup()

        // No call here sends app_installed; the SDK sends it from the referrer that preparePhone
        // set up.
        listOf("app_installed", "purchase", "add_to_cart", "register_notification").forEach { awaitEvent(server, it) }
        // Two utm_visited events are expected: one from trackDeepLinkEvent and one from the deep
        // link activity.
        awaitEvent(server, "utm_visited", count = 2)
    }

    /** Runs the main looper, as a phone does, until [count] events of that name have reached the server; returns the last. */
    fun awaitEvent(server: CollectionServer, eventName: String, count: Int = 1): CollectionServer.ReceivedEvent {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            // Robolectric's main looper runs posted tasks only when idled, so work the SDK posts
            // there would otherwise never run.
            shadowOf(Looper.getMainLooper()).idle()
            // Returns from awaitEvent; getOrNull(count - 1) picks the count-th match, so count 2
            // with one match so far gives null and the loop goes on.
            server.received.filter { it["event_name"] == eventName }.getOrNull(count - 1)?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no $eventName event reached the collection server")
    }
}
