/*
 * Sends JSON POST requests over HTTPS through one lazily built Ktor client shared by each subclass
 * instance. A subclass calls post, which builds the request with setup for URL and headers, adds
 * query parameters, runs it on the IO dispatcher and decodes the reply into the reified Response
 * type. Because expectSuccess is set, an error status comes out of post as an exception, not as a
 * decoded body. All traffic is logged under one tag.
 */
package com.weltaren.sdk.data.network

import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol
import io.ktor.http.path
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal abstract class Repository(
    private val baseUrl: String = "events.analytics-sdk.example/v2"
) {
    protected val logTag: String = "WeltaRenNetwork"

    // Ktor HTTP client, created on first use
    val client by lazy {
        HttpClient(OkHttp) {
            // A response with an error status throws, so a refused event is not taken as delivered.
            expectSuccess = true

            install(ContentNegotiation) {
                json(defaultJson) // Json serialization
            }

            install(Logging) {
                logger = object : Logger {
                    override fun log(message: String) {
                        // logs long messages in chunks of 4000 characters
                        if (message.length > 4000) {
                            // For a 9000-character message this gives 3 chunks, logged as 0–4000,
                            // 4000–8000 and 8000–9000, and minOf keeps the last chunk inside the
                            // string.
                            val chunkCount = message.length / 4000 + 1
                            var startIndex = 0
                            for (i in 0 until chunkCount) {
                                val endIndex = minOf(startIndex + 4000, message.length)
                                Log.d(logTag, message.substring(startIndex, endIndex))
                                startIndex = endIndex
                            }
                        } else {
                            Log.d(logTag, message)
                        }
                    }
                }

                level = LogLevel.ALL
            }
        }
    }

    /**
     * Every request gets HTTPS, baseUrl as the host and the given path with a leading slash, plus
     * the JSON content type, the agent header and the SDK key header.
     */
    fun HttpRequestBuilder.setup(path: String, sdkKey: String) {
        url {
            protocol = URLProtocol.HTTPS
            host = baseUrl
            path("/$path")
        }
        headers {
            append(HttpHeaders.ContentType, "application/json")
            append("User-Agent", "datasenses-android-sdk/0.0.1")
            append("Sdk-Dev-Key", sdkKey)
        }
    }

    /**
     * Reified type parameters let the body serializer and the response decoder be chosen at each
     * call site.
     */
    suspend inline fun <reified Request, reified Response> post(
        requestPath: String,
        sdkKey: String,
        requestBody: Request?,
        params: Map<String, String> = emptyMap()
    ): Response {
        val call = withContext(Dispatchers.IO) {
            HttpStatement(
                HttpRequestBuilder().apply {
                    setup(requestPath, sdkKey)
                    url {
                        // Each map entry becomes one query parameter, and an empty map adds none.
                        params.forEach { (key, value) ->
                            parameters.append(key, value)
                        }
                    }

                    // Ktor picks the body type from Request
                    setBody(requestBody)

                    method = HttpMethod.Post
                }, client
            ).execute()
        }.call

        // Decoding happens after the IO block returns, and a body that does not fit Response fails
        // with an exception.
        return call.body()
    }
}
