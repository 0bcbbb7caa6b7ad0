package com.weltaren.sdk

/**
 * Represents information about the network.
 */
data class NetworkInfo(
    val networkOperatorName: String,
    val networkType: String
)
