/*
 * Runs the example app under Robolectric against a local collection server, then prints one line
 * per received event with its ids and properties; use closes the server when the test ends.
 */
package com.weltaren.example

import com.weltaren.stubs.CollectionServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Runs the example app on Robolectric and prints each event the collection server received. */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {

    @Test
    fun run() = CollectionServer().use { server ->
        val application = RuntimeEnvironment.getApplication()
        ExampleHost.preparePhone(application)
        ExampleHost.runApp(application, server)
        // Each line lists the four fields by name, read from the received event, then the event's
        // properties as JSON.
        server.received.forEach { received ->
            println(listOf("event_name", "customer_id", "client_id", "app_instance_id").joinToString(" ") { "$it=${received[it]}" } +
                " event_properties=${received.event["event_properties"]}")
        }
    }
}
