/*
 * A serializable event that pairs a name with properties of any serializable type.
 */
package com.weltaren.sdk.data.models

import kotlinx.serialization.Serializable

@Serializable
data class DataSensesEvent<T>(
    val eventName: String,
    val properties: T,
)
