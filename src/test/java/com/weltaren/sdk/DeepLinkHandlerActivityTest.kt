/*
 * Opens the SDK's deep link activity with a view intent after ExampleAppTest has started
 * DataSenses. The link must reach the listener, the launch activity and the collection server as
 * utm_visited, while an intent without a uri reaches none of them.
 */
package com.weltaren.sdk

import android.content.Intent
import android.net.Uri
import com.weltaren.example.MainActivity
import com.weltaren.sdk.deeplink.DeepLink
import com.weltaren.sdk.deeplink.DeepLinkHandlerActivity
import com.weltaren.sdk.deeplink.DeepLinkListener
import com.weltaren.sdk.deeplink.getDataSensesDeepLink
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DeepLinkHandlerActivityTest : ExampleAppTest() {

    @Test
    fun deepLinkReachesTheListenerAndTheLaunchActivity() {
        val received = mutableListOf<DeepLink>()
        DataSenses.setDeepLinkListener(object : DeepLinkListener {
            override fun onDeepLinkEvent(deepLink: DeepLink) {
                received.add(deepLink)
            }
        })
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("exampleshop://offers/spring?utm_source=sms&utm_campaign=may"))
        // The system resolves the link to the SDK's activity through the app's manifest.
        assertEquals(DeepLinkHandlerActivity::class.java.name, application.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
        // setup takes the activity through create, start and resume, where it handles the link.
        val activity = Robolectric.buildActivity(DeepLinkHandlerActivity::class.java, view).setup().get()

        // single fails unless the listener was called exactly once.
        val deepLink = received.single()
        // The path keeps its leading slash.
        assertEquals(listOf("exampleshop", "offers", "/spring"), listOf(deepLink.scheme, deepLink.host, deepLink.path))
        assertEquals(mapOf("utm_source" to "sms", "utm_campaign" to "may"), deepLink.getParams())
        // The activity starts MainActivity and attaches the same link to that intent.
        val launch = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertEquals(deepLink.getParams(), launch.getDataSensesDeepLink()!!.getParams())
        assertEquals(JsonPrimitive("may"), properties("utm_visited")["utm_campaign"])
        assertTrue(activity.isFinishing)

        // Without a uri the listener is not called again and nothing is started, yet the activity
        // still finishes.
        val withoutUri = Robolectric.buildActivity(DeepLinkHandlerActivity::class.java, Intent(Intent.ACTION_VIEW)).setup().get()
        assertEquals(1, received.size)
        assertNull(shadowOf(withoutUri).nextStartedActivity)
        assertTrue(withoutUri.isFinishing)
    }
}
