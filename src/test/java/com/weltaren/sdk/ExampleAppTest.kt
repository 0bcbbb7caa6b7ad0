package com.weltaren.sdk

import com.weltaren.example.ExampleHost
import com.weltaren.stubs.CollectionServer
import com.weltaren.stubs.PlayStoreInstallReferrerService
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts DataSenses as the example app does, with the collection server's stand-in running. The
 * SDK lives for the whole process, so each subclass holds one test and gets a JVM of its own.
 */
@RunWith(RobolectricTestRunner::class)
abstract class ExampleAppTest {
    protected val application = RuntimeEnvironment.getApplication()
    protected val server = CollectionServer()
    protected open val referrer = ExampleHost.REFERRER
    protected lateinit var playStore: PlayStoreInstallReferrerService

    @Before
    fun startTheExampleApp() {
        playStore = ExampleHost.preparePhone(application, referrer)
        DataSenses.init(application, ExampleHost.SDK_KEY)
        ExampleHost.awaitEvent(server, "app_launched")
    }

    @After
    fun stopTheServer() = server.close()

    protected fun properties(eventName: String) = ExampleHost.awaitEvent(server, eventName).event["event_properties"] as JsonObject
}
