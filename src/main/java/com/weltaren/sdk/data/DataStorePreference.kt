/*
 * Keeps one Configurations object, stored as a JSON string under a single preferences key in a
 * process-wide DataStore file, and exposes it through typed getters and setters. Every read runs
 * through configurationFlow, which decodes the latest stored snapshot with defaultJson, or falls
 * back to a default object when the key is absent. Every setter runs through saveConfigurations,
 * which decodes, copies one field and re-encodes inside a single edit transaction, so concurrent
 * setters do not overwrite each other's fields. clear wipes the whole file, and later reads then
 * see the defaults again.
 */
package com.weltaren.sdk.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.weltaren.sdk.data.network.defaultJson
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.serialization.encodeToString
import androidx.datastore.preferences.core.Preferences as DataStorePreferences

// One DataStore per process for the file, so every DataStorePreference instance shares it.
private val Context.configurations: DataStore<DataStorePreferences> by preferencesDataStore(name = "DataSensesConfigurations")

/**
 * The context is used only to reach the shared configurations store, so every instance reads and
 * writes the same data.
 */
class DataStorePreference(
    private val context: Context
) : Preferences {

    // If reading the file throws an IOException, empty preferences are emitted, so readers get
    // default configurations instead of an exception; any other error is rethrown to the
    // collector.
    private fun Context.preferencesFlow(): Flow<DataStorePreferences> =
        configurations.data.catch {
            when (it) {
                is IOException -> {
                    emit(emptyPreferences())
                }

                else -> {
                    throw it
                }
            }
        }

    // Runs the action inside DataStore's edit transaction and returns the preferences snapshot
    // committed afterwards.
    private suspend fun editConfiguration(
        action: (MutablePreferences) -> Unit
    ): DataStorePreferences {
        return context.configurations.edit {
            action(it)
        }
    }

    // Holds the single key under which the whole configuration object is stored as one JSON
    // string.
    object PreferencesKeys {
        val configurationsKey = stringPreferencesKey(name = "ConfigurationsObject")
    }

    /**
     * Reads the current value (or the defaults when nothing is stored), applies the transform and
     * rewrites the whole object, all in one edit transaction. Every setter goes through here, so
     * fields the transform leaves alone keep their stored values, even with setters running at once.
     */
    private suspend fun saveConfigurations(transform: (Configurations) -> Configurations) {
        // If the stored string decodes to null, the default object is transformed instead, so a
        // write always stores a complete object.
        editConfiguration { preferences ->
            val configurations = transform(
                preferences[PreferencesKeys.configurationsKey]?.let { defaultJson.decodeFromString<Configurations?>(it) }
                    ?: Configurations(firebaseAppInstantId = "")
            )

            // Encoding uses the same defaultJson instance as decoding, so values written here can
            // be read back by configurationFlow.
            val configurationsString = defaultJson.encodeToString(configurations)

            preferences[PreferencesKeys.configurationsKey] = configurationsString
        }
    }

    // mapNotNull drops any emission whose stored JSON decodes to null, while a missing key yields
    // a default object whose firebaseAppInstantId is an empty string. The catch sits upstream of
    // this map, so a decoding failure here is not caught by it and reaches the collector.
    override fun configurationFlow(): Flow<Configurations> =
        context.preferencesFlow().mapNotNull { preferences ->
            val configurationString = preferences[PreferencesKeys.configurationsKey]

            // Nothing stored yet: start from default configurations
            if (configurationString == null) {
                Configurations(firebaseAppInstantId = "")
            } else {
                defaultJson.decodeFromString<Configurations?>(configurationString)
            }
        }

    // Each getter takes only the first emission, which is the current stored snapshot, and then
    // stops collecting. If that snapshot decodes to null, first keeps waiting for a later
    // emission.
    override suspend fun getSdkKey(): String? = configurationFlow().first().sdkKey

    override suspend fun getUserUUID(): String = configurationFlow().first().userUUID

    override suspend fun setSdkKey(sdkKey: String) {
        saveConfigurations { it.copy(sdkKey = sdkKey) }
    }

    override suspend fun setUserUUID(userUUID: String) {
        saveConfigurations { it.copy(userUUID = userUUID) }
    }

    override suspend fun setUserId(userId: String) {
        saveConfigurations { it.copy(userId = userId) }
    }

    override suspend fun getUserId(): String? = configurationFlow().first().userId

    override suspend fun setClientPackageName(packageName: String) {
        saveConfigurations { it.copy(clientPackageName = packageName) }
    }

    override suspend fun getClientPackageName(): String =
        configurationFlow().first().clientPackageName

    override suspend fun setApplicationVersion(applicationVersion: String) {
        saveConfigurations { it.copy(clientAppVersion = applicationVersion) }
    }

    override suspend fun getApplicationVersion(): String =
        configurationFlow().first().clientAppVersion

    override suspend fun setScreenHeight(screenHeight: Int) {
        saveConfigurations { it.copy(screenHeight = screenHeight) }
    }

    override suspend fun getScreenHeight(): Int = configurationFlow().first().screenHeight

    override suspend fun setScreenWidth(screenWidth: Int) {
        saveConfigurations { it.copy(screenWidth = screenWidth) }
    }

    override suspend fun getScreenWidth(): Int = configurationFlow().first().screenWidth

    override suspend fun setNetworkCarrier(networkCarrier: String) {
        saveConfigurations { it.copy(networkCarrier = networkCarrier) }
    }

    override suspend fun getNetworkCarrier(): String = configurationFlow().first().networkCarrier

    override suspend fun setNetworkType(networkType: String) {
        saveConfigurations { it.copy(networkType = networkType) }
    }

    override suspend fun getNetworkType(): String = configurationFlow().first().networkType

    override suspend fun setFirebaseAppInstantId(appInstantId: String) {
        saveConfigurations { it.copy(firebaseAppInstantId = appInstantId) }
    }

    // Returns an empty string, not null, when nothing has been stored, because the default object
    // sets this field to "".
    override suspend fun getFirebaseAppInstantId(): String? =
        configurationFlow().first().firebaseAppInstantId

    override suspend fun setGaId(gaid: String) {
        saveConfigurations { it.copy(gaid = gaid) }
    }

    override suspend fun getGaId(): String? = configurationFlow().first().gaid

    // The map plus operator builds a new map that keeps every existing entry. Calling this again
    // with the same userUUID leaves its value true, so repeated calls change nothing.
    override suspend fun setAppInstallTracked(userUUID: String) {
        saveConfigurations { configurations ->
            configurations.copy(appInstallTrackedMap = configurations.appInstallTrackedMap + (userUUID to true))
        }
    }

    /**
     * A userUUID with no entry in the map counts as not tracked.
     */
    override suspend fun isAppInstallTracked(userUUID: String): Boolean =
        configurationFlow().first().appInstallTrackedMap[userUUID] ?: false

    // Clears every key in the preferences file, not only the configuration key; the next read then
    // gets a default object.
    override suspend fun clear() {
        editConfiguration { it.clear() }
    }

    override suspend fun setDeviceColorDepth(colorDepth: String) {
        saveConfigurations { it.copy(deviceColorDepth = colorDepth) }
    }

    override suspend fun getDeviceColorDepth(): String? = configurationFlow().first().deviceColorDepth

    override suspend fun setDeviceCpu(deviceCpu: String) {
        saveConfigurations { it.copy(deviceCpu = deviceCpu) }
    }

    override suspend fun getDeviceCpu(): String? = configurationFlow().first().deviceCpu

    override suspend fun setDeviceMemory(deviceMemory: String) {
        saveConfigurations { it.copy(deviceMemory = deviceMemory) }
    }

    override suspend fun getDeviceMemory(): String? = configurationFlow().first().deviceMemory

    override suspend fun setDeviceBatteryStatus(batteryStatus: String) {
        saveConfigurations { it.copy(deviceBatteryStatus = batteryStatus) }
    }

    override suspend fun getDeviceBatteryStatus(): String? =
        configurationFlow().first().deviceBatteryStatus

    // The device fields, density included, are stored as strings, so the caller formats values
    // such as 440 before passing them in.
    override suspend fun setDeviceDensityDpi(densityDpi: String) {
        saveConfigurations { it.copy(deviceDensityDpi = densityDpi) }
    }

    // Reads the same decoded snapshot as every other getter, so this value always comes from the
    // most recently committed object.
    override suspend fun getDeviceDensityDpi(): String? = configurationFlow().first().deviceDensityDpi
}
