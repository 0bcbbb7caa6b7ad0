/*
 * A tracked custom event must keep nested lists and maps in its properties, success must be logged
 * once the partner SDKs have the event, and a long request log must reach Logcat complete.
 */
package com.weltaren.sdk

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class TrackEventTest : ExampleAppTest() {

    @Test
    fun customEventCarriesItsPropertiesAndGoesToThePartners() {
        DataSenses.trackEvent("purchase", mapOf("sku" to "A-1", "tags" to listOf("new", 2), "shipping" to mapOf("days" to 3)))

        val expected = Json.parseToJsonElement("""{"sku":"A-1","tags":["new",2],"shipping":{"days":3}}""")
        assertEquals(expected, properties("purchase"))
        // Logged once Firebase and Facebook have both taken the event.
        Thread.sleep(500)
        assertTrue(ShadowLog.getLogsForTag(DataSenses.LOG_TAG).any { it.msg == "Send event successfully" })

        // A request log longer than 4000 characters reaches Logcat whole, in chunks.
        DataSenses.trackEvent("review", mapOf("text" to "r".repeat(5000)))
        properties("review")
        Thread.sleep(500)
        // The chunks are joined back so that the 5000-character value can be matched whole,
        // followed later by BODY END.
        val networkLog = ShadowLog.getLogsForTag("WeltaRenNetwork").joinToString("") { it.msg }
        assertTrue(Regex("\"text\":\"r{5000}\".*?BODY END", RegexOption.DOT_MATCHES_ALL).containsMatchIn(networkLog))
    }
}
