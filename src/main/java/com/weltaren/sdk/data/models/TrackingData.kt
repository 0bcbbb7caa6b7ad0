/*
 * Holds one tracking event for conversion to and from JSON. Each property is bound by @SerialName
 * to a snake_case key, so Kotlin names and JSON keys differ: clientUUID maps to client_id and
 * createdAt to unix_timestamp. Every field is a String, including the timestamp and screen sizes,
 * except the nullable properties object.
 */
package com.weltaren.sdk.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * No property has a default, so decoding fails if any key is absent, even event_properties, which
 * may be null but must be present.
 */
@Serializable
data class TrackingData(
        @SerialName("event_name")
        val eventName: String,
        @SerialName("event_properties")
        val properties: JsonObject?,
        @SerialName("client_id")
        val clientUUID: String,
        @SerialName("customer_id")
        val customerId: String,
        @SerialName("app_instance_id")
        val appInstantId: String,
        @SerialName("gaid")
        val gaid: String,
        @SerialName("app_version")
        val applicationVersion: String,
        @SerialName("application_package_name")
        val applicationPackageName: String,
        @SerialName("build_name")
        val buildName: String,
        @SerialName("sdk_version")
        val sdkVersion: String,
        @SerialName("device_sdk_version")
        val deviceSdkVersion: String,
        @SerialName("platform")
        val platform: String,
        @SerialName("os_version")
        val osVersion: String,
        @SerialName("device_screen_height")
        val screenHeight: String,
        @SerialName("device_screen_width")
        val screenWidth: String,
        @SerialName("device_manufacturer")
        val deviceManufacturer: String,
        @SerialName("device_model")
        val deviceModel: String,
        @SerialName("device_name")
        val deviceName: String,
        @SerialName("hardware_brand")
        val hardwareBrand: String,
        @SerialName("hardware_name")
        val hardwareName: String,
        @SerialName("network_carrier")
        val networkCarrier: String,
        @SerialName("network_type")
        val networkType: String,
        @SerialName("unix_timestamp")
        val createdAt: String,
        @SerialName("device_cpu")
        val deviceCpu: String,
        @SerialName("device_color_depth")
        val deviceColorDepth: String,
        @SerialName("device_memory")
        val deviceMemory: String,
        @SerialName("device_battery_status")
        val deviceBatteryStatus: String,
        @SerialName("device_density_dpi")
        val deviceDensityDpi: String,
) {
    // check throws IllegalStateException rather than IllegalArgumentException, so an empty id
    // fails when the object is built.
    init {
        check(clientUUID.isNotEmpty()) { "ClientUUID must not be empty!" }
        // Only emptiness is tested; an id made only of spaces passes.
        check(appInstantId.isNotEmpty()) { "appInstantId must not be empty!" }
    }
}
