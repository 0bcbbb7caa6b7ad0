package com.weltaren.sdk

import android.app.Application
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger

/**
 * PartnerIntegrationFacebook is a helper class for implementing Facebook analytics tracking.
 */
class PartnerIntegrationFacebook(application: Application) {
    private var isFacebookAppIdSet: Boolean = false
    private lateinit var facebookAppEventsLogger: AppEventsLogger

    init {
        // This flag guards every use of the lateinit logger, which is assigned only when the flag
        // is true.
        isFacebookAppIdSet = this.isExistFacebookConfiguration(application)
        if (this.isFacebookAppIdSet) {
            this.configFacebook(application)
            this.facebookAppEventsLogger = AppEventsLogger.newLogger(application)
        } else {
            Log.d(DataSenses.LOG_TAG, "To integrate with facebook ads, you must add the ApplicationId and ClientToken. Read the document for more details")
        }
    }

    // Determine if Facebook was implemented in the AndroidManifest.xml
    private fun isExistFacebookConfiguration(application: Application): Boolean {
        return try {
            val applicationInfo = application.packageManager.getApplicationInfo(application.packageName, PackageManager.GET_META_DATA)
            val applicationId = applicationInfo.metaData?.getString("com.facebook.sdk.ApplicationId")
            val clientToken = applicationInfo.metaData?.getString("com.facebook.sdk.ClientToken")
            // Both ApplicationId and ClientToken must be present and non-empty; missing metaData
            // counts as not configured.
            !(applicationId.isNullOrEmpty() || clientToken.isNullOrEmpty())
        } catch (e: PackageManager.NameNotFoundException) {
            // An unresolvable package name disables Facebook tracking instead of failing
            // construction.
            false
        }
    }

    // Initialize and configure Facebook SDK
    private fun configFacebook(application: Application) {
        FacebookSdk.setAutoInitEnabled(true)
        FacebookSdk.setAdvertiserIDCollectionEnabled(true)
        FacebookSdk.fullyInitialize()
        AppEventsLogger.activateApp(application)
    }

    /**
     * Track an event in Facebook analytics.
     *
     * @param eventName The name of the event to track.
     * @param parameters Optional parameters associated with the event.
     */
    fun track(eventName: String, parameters: Bundle? = null) {
        // When Facebook is not configured, events are dropped silently and the uninitialized
        // logger is never touched.
        if (this.isFacebookAppIdSet) this.facebookAppEventsLogger.logEvent(eventName, parameters)
    }
}
