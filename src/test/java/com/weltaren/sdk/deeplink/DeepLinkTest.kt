/*
 * Checks turning a Uri into a DeepLink and carrying it through an Intent and back. Also checks the
 * helpers that validate uri strings and read query strings.
 */
package com.weltaren.sdk.deeplink

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {

    @Test
    fun uriBecomesDeepLinkThatTravelsInAnIntent() {
        // utm_source appears twice and utm_medium has an empty value.
        val uri = Uri.parse("shop://offers/summer?utm_source=mail&utm_medium=&utm_source=second")
        val deepLink = uri.toDeepLink()

        assertEquals("shop", deepLink.scheme)
        assertEquals("offers", deepLink.host)
        assertEquals("/summer", deepLink.path)
        // A repeated key keeps its first value; a key without a value maps to "".
        assertEquals(mapOf("utm_source" to "mail", "utm_medium" to ""), deepLink.getParams())
        // The link rebuilds a uri equal to the one it came from.
        assertEquals(uri, deepLink.getUri())

        val intent = Intent().apply { attachDataSensesDeepLink(deepLink) }
        val received = intent.getDataSensesDeepLink()!!
        assertEquals(deepLink, received)
        assertEquals(deepLink.getParams(), received.getParams())
        assertEquals(uri, received.getUri())
        // An intent with no attached link gives null.
        assertNull(Intent().getDataSensesDeepLink())
    }

    @Test
    fun uriStringsAreCheckedAndQueryStringsRead() {
        assertTrue(isValidUri("https://play.example/app?utm_source=ads"))
        // A mailto uri and a bare query string are both rejected, while an https uri with a query
        // passes.
        assertFalse(isValidUri("mailto:someone"))
        assertFalse(isValidUri("utm_source=ads&utm_medium=cpc"))

        val uri = buildUriFromQueryString("utm_source=ads&utm_medium=cpc%20x")
        // The %20 in the value is decoded to a space.
        assertEquals(mapOf("utm_source" to "ads", "utm_medium" to "cpc x"), uri.extractParams())
    }
}
