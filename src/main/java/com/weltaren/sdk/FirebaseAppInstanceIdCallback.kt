package com.weltaren.sdk

/**
 * A callback interface for retrieving the Firebase App instance ID asynchronously.
 */
interface FirebaseAppInstanceIdCallback {
    /**
     * Invoked when the Firebase App instance ID is successfully retrieved.
     *
     * @param firebaseAppInstanceId The Firebase App instance ID.
     */
    fun onSuccess(firebaseAppInstanceId: String)
}
