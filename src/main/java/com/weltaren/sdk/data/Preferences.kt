/*
 * Declares the asynchronous store contract through which the SDK reads and writes its identifiers,
 * SDK key, device, screen and network details, mostly as suspend setter and getter pairs. Nullable
 * getters let callers see an unset value, while the non-null ones must return something even
 * before any set call. Configuration is observed as a Flow instead of being read once.
 */
package com.weltaren.sdk.data

import kotlinx.coroutines.flow.Flow

interface Preferences {

    suspend fun getFirebaseAppInstantId(): String?

    fun configurationFlow(): Flow<Configurations?>

    suspend fun clear()
    suspend fun setFirebaseAppInstantId(appInstantId: String)

    suspend fun setGaId(gaid: String)
    suspend fun getGaId(): String?

    suspend fun setUserId(userId: String)
    suspend fun getUserId(): String?



    suspend fun setSdkKey(sdkKey: String)
    suspend fun getSdkKey(): String?

    suspend fun setScreenWidth(screenWidth: Int)
    suspend fun getScreenWidth(): Int
    suspend fun setScreenHeight(screenHeight: Int)
    suspend fun getScreenHeight(): Int

    suspend fun setApplicationVersion(applicationVersion: String)
    suspend fun getApplicationVersion(): String

    suspend fun setClientPackageName(packageName: String)
    suspend fun getClientPackageName(): String

    suspend fun setDeviceCpu(deviceCpu: String)
    suspend fun getDeviceCpu(): String?

    suspend fun setDeviceDensityDpi(densityDpi: String)
    suspend fun getDeviceDensityDpi(): String?

    suspend fun setDeviceColorDepth(colorDepth: String)
    suspend fun getDeviceColorDepth(): String?

    suspend fun setDeviceMemory(deviceMemory: String)
    suspend fun getDeviceMemory(): String?

    suspend fun setDeviceBatteryStatus(batteryStatus: String)
    suspend fun getDeviceBatteryStatus(): String?

    suspend fun setNetworkCarrier(networkCarrier: String)
    suspend fun getNetworkCarrier(): String

    suspend fun setNetworkType(networkType: String)
    suspend fun getNetworkType(): String

    suspend fun getUserUUID(): String
    suspend fun setUserUUID(userUUID: String)

    /**
     * The install flag is queried and set per UUID rather than once for the whole store.
     */
    suspend fun isAppInstallTracked(userUUID: String): Boolean
    suspend fun setAppInstallTracked(userUUID: String)
}
