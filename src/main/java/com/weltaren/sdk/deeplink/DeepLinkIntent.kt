/*
 * Carries a DeepLink between activities as a JSON string extra under a fixed key, encoded and
 * decoded with the shared defaultJson instance.
 */
@file:JvmName("DeepLinkKt")

package com.weltaren.sdk.deeplink

import android.content.Intent
import com.weltaren.sdk.data.network.defaultJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

private const val DeepLinkKey = "DeepLinkInJson"

fun Intent.attachDataSensesDeepLink(deepLink: DeepLink) {
    putExtra(DeepLinkKey, defaultJson.encodeToString(deepLink))
}

fun Intent.getDataSensesDeepLink(): DeepLink? {
    // When the intent has no such extra, this is null and so is the result.
    val deepLinkInJson = getStringExtra(DeepLinkKey)
    return deepLinkInJson?.let {
        defaultJson.decodeFromString<DeepLink?>(it)
    }
}
