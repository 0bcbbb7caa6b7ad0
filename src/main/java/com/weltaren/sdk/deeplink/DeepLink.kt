/*
 * Holds a deep link's scheme, host, path, query parameters and raw URI text, and is serializable
 * so it can be carried as JSON.
 */
package com.weltaren.sdk.deeplink

import android.net.Uri
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeepLink(
    val scheme: String?,
    val host: String?,
    val path: String?,
) {

    init {
        require((scheme + host + path).isNotEmpty())
    }

    /**
     * Serialized under the name "params"; callers only ever get a read-only copy through
     * getParams.
     */
    @SerialName(value = "params")
    private val paramsMap = mutableMapOf<String, String>()

    private var uriString: String? = null

    fun addParams(key: String, value: String) = paramsMap.put(key, value)

    fun getParams(): Map<String, String> = paramsMap.toMap()

    internal fun setRawUri(uri: Uri) {
        uriString = uri.toString()
    }

    fun getUri(): Uri? = uriString?.let {
        Uri.parse(it)
    }

    override fun toString(): String = "$scheme://$host$path"

}
