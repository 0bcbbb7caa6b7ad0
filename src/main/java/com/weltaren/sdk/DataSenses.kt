/*
 * Collects device, app and install-attribution details into stored preferences during init, then
 * turns each tracked event into a JSON TrackingData payload that WorkManager submits once a
 * network is connected. init first asks for the Firebase app instance ID, and only when that
 * succeeds are preferences and WorkManager created, the user UUID ensured, client info stored and
 * isInitialised set. Every event goes through the private trackEvent, which launches on the global
 * scope and polls isInitialised every 300 ms, so events tracked before init finishes are held
 * until then. Install attribution is read once per UUID through the Play install referrer, and
 * custom events are also forwarded to the Firebase and Facebook partner integrations.
 */
package com.weltaren.sdk

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.util.Log

import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.weltaren.sdk.data.DataStorePreference
import com.weltaren.sdk.data.Preferences
import com.weltaren.sdk.data.anyTypeToJsonElement
import com.weltaren.sdk.data.models.DataSensesEvent
import com.weltaren.sdk.data.models.TrackingData
import com.weltaren.sdk.data.network.defaultJson
import com.weltaren.sdk.deeplink.DeepLinkHandler
import com.weltaren.sdk.deeplink.DeepLinkListener
import com.weltaren.sdk.deeplink.buildUriFromQueryString
import com.weltaren.sdk.deeplink.extractParams
import com.weltaren.sdk.deeplink.isValidUri
import com.weltaren.sdk.deeplink.toDeepLink
import com.google.android.gms.ads.identifier.AdvertisingIdClient

import java.util.Date
import java.util.UUID

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Single shared instance whose state lives in the fields below; preferences and workManager stay
 * unset until init's Firebase callback succeeds, so reading them earlier throws
 * UninitializedPropertyAccessException, which is why event code waits on isInitialised.
 */
object DataSenses {

    const val LOG_TAG = "DataSensesSDK"

    internal lateinit var workManager: WorkManager
    internal lateinit var partnerIntegrationFirebase: PartnerIntegrationFirebase
    internal lateinit var partnerIntegrationFacebook: PartnerIntegrationFacebook
    internal lateinit var preferences: Preferences

    private enum class EventType(name: String) {
        APP_INSTALLED("app_installed"),
        APP_LAUNCHED("app_launched"),
        UTM_VISITED("utm_visited"),
        REGISTER_NOTIFICATION("register_notification");
    }

    /**
     * Built in establishGooglePlayConnection and read again by trackInstallReferrer, so
     * trackInstallReferrer only works after a connection has been started here.
     */
    private lateinit var referrerClient: InstallReferrerClient

    @OptIn(DelicateCoroutinesApi::class)
    val coroutineScope by lazy { GlobalScope }

    /**
     * Gate polled by trackEvent and setUserId; it stays false until the UUID and client info are
     * stored, and if the Firebase callback never succeeds, those coroutines keep polling.
     */
    internal var isInitialised = false

    /**
     * Only the empty-key check and the partner objects run synchronously; everything else is
     * deferred to the Firebase instance ID callback.
     */
    fun init(application: Application, sdkKey: String) {
        if (sdkKey.isEmpty()) {
            throw IllegalArgumentException("SDK key must not be empty")
        }

        // Initialize partner integrations
        partnerIntegrationFirebase = PartnerIntegrationFirebase(application)
        partnerIntegrationFacebook = PartnerIntegrationFacebook(application)

        partnerIntegrationFirebase.firebaseInstanceID(object : FirebaseAppInstanceIdCallback {
            override fun onSuccess(firebaseAppInstanceId: String) {
                preferences = DataStorePreference(application.applicationContext)
                workManager = WorkManager.getInstance(application.applicationContext)

                coroutineScope.launch(Dispatchers.IO) {
                    // The UUID is generated once and persisted, so later launches reuse it; it is
                    // also the key for the install-tracked flag checked below.
                    var uuid = preferences.getUserUUID();

                    if (uuid.isEmpty()) {
                        uuid = UUID.randomUUID().toString()
                        preferences.setUserUUID(uuid);
                    }

                    // Initialize client information
                    initClientInformation(sdkKey, application, firebaseAppInstanceId)
                    // Set once the UUID and client info are stored, so events tracked meanwhile
                    // wait for them.
                    isInitialised = true


                    // The referrer is queried only while no install has been recorded for this
                    // UUID; the flag is written at the end of trackInstallReferrer, so a failed
                    // connection leaves it unset and the next init tries again.
                    if (!preferences.isAppInstallTracked(uuid)) {
                        establishGooglePlayConnection(application.applicationContext, uuid)
                    } else {
                        Log.d(LOG_TAG, "DataSenses SDK integrated successfully")
                    }

                    // app_launched is tracked on every init, whereas app_installed follows only
                    // later, once the referrer connection reports OK.
                    trackAppLaunched()
                }
            }
        })
    }

    internal fun trackAppLaunched() {
       trackEvent("app_launched", emptyMap<String, Any>())
    }


    fun setDeepLinkListener(deepLinkListener: DeepLinkListener) {
        DeepLinkHandler.setListener(deepLinkListener)
    }


    /**
     * Returns the Job so callers can wait until the ID is stored before tracking events that
     * should carry it. Called before init has stored the client info, it waits for that first.
     */
    fun setUserId(userId: String): Job {
        return coroutineScope.launch {
            while (!isInitialised) {
                delay(300L);
            }
            preferences.setUserId(userId);
        }
    }


    /**
     * Each deep link param appears twice in the event: inside raw_payload next to the full "uri"
     * string, and again at the top level of the properties.
     */
    fun trackDeepLinkEvent(uri: Uri) {
        val params = uri.toDeepLink().getParams();
        val uriObject = buildJsonObject {
            put("uri", uri.toString());

            params.forEach { (key, value) ->
                put(key, value);
            }
        }

        trackEvent(
            "utm_visited", buildJsonObject {
                put(
                    "raw_payload", uriObject
                )

                params.forEach { (key, value) ->
                    put(key, value);
                }
            }
        )
    }

    /**
     * Public entry that drops the returned Job, so callers cannot wait for the event to be queued.
     */
    fun <T> trackEvent(eventName: String, properties: Map<String, T>) {
        trackEvent(DataSensesEvent(eventName, properties))
    }

    /**
     * Tracks a specified app event.
     */
    private fun <T> trackEvent(event: DataSensesEvent<T>): Job {
        return coroutineScope.launch {
            while (!isInitialised) {
                delay(300L); // Wait a bit before checking again
            }

            // Non-object payloads are wrapped so event_properties is always a JSON object, e.g.
            // [1,2] becomes {"values":[1,2]} and 5 becomes {"value":5}.
            val jsonObject: JsonObject = when (val json = anyTypeToJsonElement(event.properties!!)) {
                is JsonObject -> json
                is JsonArray -> buildJsonObject { put("values", json) }
                is JsonPrimitive -> buildJsonObject { put("value", json) }
            }

            // Snapshot of the stored client info taken when the coroutine runs, not when
            // trackEvent was called; createdAt likewise records the time the payload is built,
            // which can be later if init was still pending.
            val trackingData = TrackingData(
                deviceBatteryStatus = preferences.getDeviceBatteryStatus().orEmpty(),
                deviceCpu = preferences.getDeviceCpu().orEmpty(),
                deviceMemory = preferences.getDeviceMemory().orEmpty(),
                deviceDensityDpi = preferences.getDeviceDensityDpi().orEmpty(),
                deviceColorDepth = preferences.getDeviceColorDepth().orEmpty(),
                gaid = preferences.getGaId().orEmpty(),
                properties = jsonObject,
                applicationVersion = preferences.getApplicationVersion(),
                eventName = event.eventName,
                applicationPackageName = preferences.getClientPackageName(),
                customerId = preferences.getUserId().orEmpty(),
                clientUUID = preferences.getUserUUID(),
                appInstantId = preferences.getFirebaseAppInstantId().orEmpty(),
                deviceSdkVersion = Build.VERSION.SDK_INT.toString(),
                platform = "Android",
                osVersion = Build.VERSION.RELEASE,
                hardwareName = Build.HARDWARE,
                sdkVersion = "0.2.1",
                screenHeight = preferences.getScreenHeight().toString(),
                screenWidth = preferences.getScreenWidth().toString(),
                deviceModel = Build.MODEL,
                deviceManufacturer = Build.MANUFACTURER,
                hardwareBrand = Build.BRAND,
                deviceName = Build.DEVICE,
                buildName = Build.ID,
                networkCarrier = preferences.getNetworkCarrier(),
                networkType = preferences.getNetworkType(),
                createdAt = Date().time.toString(),
            );

            // The whole payload is serialised to a single string because WorkManager input data
            // carries only primitive values and strings.
            val outgoingData = defaultJson.encodeToString(trackingData);


            // Each event gets its own one-time request; the CONNECTED constraint keeps it queued
            // until a network is available, and the SDK key travels with it so the worker does not
            // need preferences.
            val submitEventsRequest = OneTimeWorkRequest.Builder(SubmitEventsWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setInputData(
                    workDataOf(
                        SubmitEventsWorker.KEY_TRACKING_DATA to outgoingData,
                        SubmitEventsWorker.KEY_SDK_KEY to preferences.getSdkKey(),
                    )
                )
                .build();

            workManager.enqueue(submitEventsRequest)

            // Send to partner services
            if (!setOf(
                    "utm_visited",
                    "register_notification",
                    "app_installed",
                    "app_launched"
                ).contains(event.eventName)
            ) {
                // Partners receive the original property map converted to a Bundle, not the
                // wrapped JSON object built above.
                val props = event.properties as? Map<String, *>
                    ?: throw IllegalArgumentException("1111: Properties must be a Map<String, T>")

                partnerIntegrationFirebase.track(event.eventName, props.toBundle())
                partnerIntegrationFacebook.track(event.eventName, props.toBundle())


                Log.d(LOG_TAG, "Send event successfully")
            }
        }
    }

    /**
     * Sent as a regular event named register_notification, so the token only reaches the backend
     * and is never forwarded to partners.
     */
    fun registerPushNotification(token: String) {
        val properties = mutableMapOf<String, String>()
        properties["notification_token"] = token
        trackEvent(
            "register_notification", properties
        )
    }

    /**
     * Writes every value that trackEvent later reads back from preferences; it must finish before
     * isInitialised is set, or events would be built from missing fields.
     */
    internal suspend fun initClientInformation(
        sdkKey: String, application: Application, firebaseAppInstantId: String
    ) {
        // When no real ID is available, one of three fixed strings is stored in the GAID field:
        // for limited ad tracking, a null id, or a thrown exception.
        val gaidInfo = try {
            val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(application.applicationContext)
            if (advertisingIdInfo.isLimitAdTrackingEnabled) {
                "limit ad tracking enabled"
            } else {
                advertisingIdInfo.id ?: "not available";
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Error while fetching GAID", e)
            "failed to fetch GAID"
        }

        preferences.setGaId(gaidInfo);

        // Screen and package info
        val screenSize = application.resources.displayMetrics

        preferences.setScreenWidth(screenSize.widthPixels);
        preferences.setScreenHeight(screenSize.heightPixels);

        // versionName comes from the host app's own package info, read with no extra flags.
        val applicationVersion =
            application.packageManager.getPackageInfo(application.packageName, 0).versionName
        preferences.setApplicationVersion(applicationVersion!!);
        preferences.setClientPackageName(application.packageName);
        preferences.setFirebaseAppInstantId(firebaseAppInstantId);

        // Network info
        val networkInfo = application.applicationContext.getNetworkInfo()

        preferences.setNetworkCarrier(networkInfo.networkOperatorName);
        preferences.setNetworkType(networkInfo.networkType);
        preferences.setDeviceColorDepth(
            getDeviceColorDepth(
                application.applicationContext,
            ).toString()
        );

        // totalMem is the device's total memory in bytes, stored as a decimal string.
        val activityManager =
            application.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)

        preferences.setDeviceMemory(memoryInfo.totalMem.toString());


        // Registering a null receiver for ACTION_BATTERY_CHANGED just returns the sticky battery
        // intent without registering anything.
        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val batteryStatus = application.applicationContext.registerReceiver(null, intentFilter)

        // Percentage from level over scale, e.g. level 45 with scale 100 gives 45.0, stored as
        // "45.0".
        val batteryLevel =
            (batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                ?: -1).toFloat() / (batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                ?: -1) * 100

        preferences.setDeviceBatteryStatus(batteryLevel.toString());
        preferences.setDeviceCpu(getCpuInfo());
        preferences.setDeviceDensityDpi(screenSize.densityDpi.toString());

        preferences.setSdkKey(sdkKey);
    }


    /**
     * Asynchronous: the result arrives in the listener, and only the OK case goes on to read and
     * track the referrer.
     */
    internal fun establishGooglePlayConnection(
        applicationContext: Context,
        userUUID: String
    ) {
        Log.d(LOG_TAG, "Establishing connection to Google Play")
        referrerClient =
            InstallReferrerClient.newBuilder(applicationContext)
                .build();
        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        Log.d(LOG_TAG, "Connection established.");

                        trackInstallReferrer(userUUID);
                    }

                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                        Log.d(LOG_TAG, "API not available on the current Play Store app.");
                        // The connection is ended on failure; the install flag stays unset, so the
                        // next init attempts the connection again.
                        referrerClient.endConnection();
                    }

                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                        Log.d(LOG_TAG, "Connection couldn't be established.");
                        referrerClient.endConnection();
                    }
                }
            }

            override fun onInstallReferrerServiceDisconnected() {
                Log.d(LOG_TAG, "Try to restart the connection");
            }
        });
    }


    /**
     * Runs on the listener callback after an OK response and reads the referrer details
     * synchronously from the open client.
     */
    internal fun trackInstallReferrer(userUUID: String) {
        val response = referrerClient.installReferrer;
        val referrerUrl = response.installReferrer
        val referrerClickTimeServerSeconds = response.referrerClickTimestampSeconds
        val installBeginTimeServerSeconds = response.installBeginTimestampSeconds
        // The Play API reports seconds; multiplying by 1000 gives milliseconds, e.g. 12 s becomes
        // 12000 ms.
        val referrerClickTimeMilliseconds: Long = referrerClickTimeServerSeconds * 1000L;
        val installBeginTimeMilliseconds: Long = installBeginTimeServerSeconds * 1000L;
        val isInstantExperience = response.googlePlayInstantParam;


        val rawPayload = buildJsonObject {
            put("referrer_uri", referrerUrl);
            put("referrer_click_time", referrerClickTimeMilliseconds);
            put("app_install_time", installBeginTimeMilliseconds);
            put("instant_experience_launch", isInstantExperience);
        }

        // The referrer may be a full URI or a bare query string such as utm_source=a&utm_medium=b;
        // either form is turned into a Uri so its params can be extracted the same way.
        val referrerURI =
            if (isValidUri(referrerUrl)) Uri.parse(referrerUrl) else buildUriFromQueryString(referrerUrl)
        val params = referrerURI.extractParams();

        // Like deep links, the event keeps the untouched referrer data under raw_payload and
        // flattens the extracted params beside it.
        val properties = buildJsonObject {
            put("raw_payload", rawPayload);

            params.forEach { (key, value) ->
                put(key, value);
            }
        }

        trackEvent(
            "app_installed", properties
        );

        // Safe to close here because the referrer values were already copied into local values
        // above.
        referrerClient.endConnection();

        // The flag is written in its own coroutine right after trackEvent is launched, not after
        // the event is actually submitted.
        coroutineScope.launch {
            preferences.setAppInstallTracked(userUUID);
        }
    }
}
