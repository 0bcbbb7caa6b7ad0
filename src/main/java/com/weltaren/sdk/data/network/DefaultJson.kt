package com.weltaren.sdk.data.network

import kotlinx.serialization.json.Json

/**
 * The one Json of the SDK: it stores Configurations and DeepLinks and encodes TrackingData.
 * Unknown keys are skipped, so data stored by another version still decodes.
 */
val defaultJson = Json { ignoreUnknownKeys = true }
