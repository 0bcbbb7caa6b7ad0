package com.weltaren.sdk.deeplink

import android.net.Uri

fun Uri.toDeepLink(): DeepLink {
    val deepLink = DeepLink(
        host = host,
        scheme = scheme,
        path = path
    )
    extractParams().forEach { (key, value) -> deepLink.addParams(key, value) }
    deepLink.setRawUri(this)
    return deepLink
}

fun Uri.extractParams(): Map<String, String> {
    // A repeated key keeps only its first value; a key without a value maps to "".
    return queryParameterNames.associateWith { getQueryParameter(it).orEmpty() }.toMap()
}

fun isValidUri(uriString: String): Boolean {
    return try {
        val uri = Uri.parse(uriString)
        // Both scheme and host must be present, so "mailto:x" is rejected.
        uri != null && uri.scheme != null && uri.host != null
    } catch (e: Exception) {
        println(e.message)
        false
    }
}

/**
 * Only the query part is meant to be read; encodedQuery keeps the string as given, without
 * re-encoding.
 */
fun buildUriFromQueryString(queryString: String): Uri {
    return Uri.parse("https://example.com")
        .buildUpon()
        .encodedQuery(queryString)
        .build()
}
