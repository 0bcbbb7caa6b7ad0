package com.weltaren.sdk

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.analytics

class PartnerIntegrationFirebase(private val context: Context) {
    private var firebaseAnalytics: FirebaseAnalytics? = null

    init {
        // Runs in the constructor, so firebaseAnalytics is set before any track call.
        configFirebase()
    }

    /**
     * Initializes Firebase and sets up Firebase Analytics.
     */
    private fun configFirebase() {
        FirebaseApp.initializeApp(context)
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    /**
     * Retrieves the Firebase App instance ID.
     *
     * @param callback A callback to handle the asynchronous operation.
     */
    fun firebaseInstanceID(callback: FirebaseAppInstanceIdCallback) {
        // This reads the default Firebase.analytics instance, not the stored field. The callback
        // runs only on success with a non-null id; on a null id or a failed task it is never
        // called.
        Firebase.analytics.appInstanceId.addOnSuccessListener { id: String? ->
            if (id == null) {
                Log.w(DataSenses.LOG_TAG, "Can not retrieve appInstantId. Ensure you have your google-service.json in the right place")
            } else {
                callback.onSuccess(id)
            }
        }
    }

    /**
     * Logs a Firebase Analytics event with optional parameters.
     *
     * @param eventName The name of the event to log.
     * @param parameters Optional parameters to include with the event.
     */
    fun track(eventName: String, parameters: Bundle? = null) {

        if (firebaseAnalytics != null) {
            firebaseAnalytics?.logEvent(eventName, parameters)
        } else {
            Log.w(DataSenses.LOG_TAG, "Firebase Analytics is not initialized.")
        }
    }
}
