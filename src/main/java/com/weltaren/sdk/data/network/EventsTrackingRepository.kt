package com.weltaren.sdk.data.network

/**
 * Sends tracked events to the collection API.
 */
internal class EventsTrackingRepository : Repository() {

    /**
     * Posts one TrackingData JSON as it was encoded; an error of the call is thrown to the caller.
     */
    suspend fun track(trackingDataJson: String, sdkKey: String) {
        post<String, Unit>(EVENTS_PATH, sdkKey, trackingDataJson)
    }

    companion object {
        const val EVENTS_PATH = "events"
    }
}
