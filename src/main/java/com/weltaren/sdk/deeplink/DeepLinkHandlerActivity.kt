package com.weltaren.sdk.deeplink

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import com.weltaren.sdk.DataSenses

/**
 * Opened by a deep link, a VIEW intent of a scheme that the app names for this activity in its
 * manifest: it tracks the visit, hands the DeepLink to the app's listener and to the app's launch
 * activity, and finishes. An intent with no URI just finishes.
 */
class DeepLinkHandlerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent?.data?.let { uri ->
            val deepLink = uri.toDeepLink()
            DataSenses.trackDeepLinkEvent(uri)
            DeepLinkHandler.notify(deepLink)
            packageManager.getLaunchIntentForPackage(packageName)?.let { launchIntent ->
                launchIntent.attachDataSensesDeepLink(deepLink)
                startActivity(launchIntent)
            }
        }
        finish()
    }
}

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
