/*
 * Stand-in of the event collection server (events.analytics-sdk.example/v2, HTTPS), which cannot be
 * had here. It listens on 127.0.0.1:443 with the keytool certificate for that name that the build
 * makes (system properties stubs.keystore and stubs.keystorePassword); surefire's argLine points the
 * name at this machine (stubs/hosts) and trusts the certificate. It takes the events that
 * EventsTrackingRepository posts and keeps each with its Sdk-Dev-Key, for the run that started it.
 */
package com.weltaren.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

class CollectionServer : AutoCloseable {

    class ReceivedEvent(val sdkKey: String, val event: JsonObject) {
        operator fun get(key: String): String? = event[key]?.jsonPrimitive?.content
    }

    val received = CopyOnWriteArrayList<ReceivedEvent>()

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val password = System.getProperty("stubs.keystorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("stubs.keystore")).use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/v2/events") { exchange -> exchange.use { respond(it) } }
        server.start()
    }

    private fun respond(exchange: HttpExchange) {
        val sdkKey = exchange.requestHeaders.getFirst("Sdk-Dev-Key")
        val body = exchange.requestBody.readBytes().decodeToString()
        val event = runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull()
        val status = when {
            exchange.requestMethod != "POST" -> 405
            sdkKey.isNullOrEmpty() -> 401
            event == null -> 400
            else -> 200.also { received.add(ReceivedEvent(sdkKey, event)) }
        }
        exchange.sendResponseHeaders(status, -1)
    }

    override fun close() = server.stop(0)
}
