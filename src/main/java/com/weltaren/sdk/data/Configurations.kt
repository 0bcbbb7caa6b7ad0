/*
 * Holds one serializable snapshot of the SDK key, user identifiers, client app details, screen
 * size, network and device readings, and per-key install-tracking flags.
 */
package com.weltaren.sdk.data

import kotlinx.serialization.Serializable

/**
 * Only firebaseAppInstantId has no default, so every construction must pass it; each other
 * property falls back to an empty string, zero, or an empty map.
 */
@Serializable
data class Configurations(
    val sdkKey: String = "",
    val userUUID: String = "",
    val userId: String = "",
    val clientPackageName: String = "",
    val clientAppVersion: String = "",
    val screenHeight: Int = 0,
    val screenWidth: Int = 0,
    val networkCarrier: String = "",
    val networkType: String = "",
    val firebaseAppInstantId: String,
    val gaid: String = "",
    val appInstallTrackedMap: Map<String, Boolean> = emptyMap(),
    val deviceColorDepth: String = "",
    val deviceCpu: String = "",
    val deviceMemory: String = "",
    val deviceBatteryStatus: String = "",
    val deviceDensityDpi: String = "",
    val isReinstall: String = "",
)
