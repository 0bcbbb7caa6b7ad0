/*
 * Tracking a deep link must send utm_visited, with each utm param once at top level and once in
 * raw_payload beside the full uri.
 */
package com.weltaren.sdk

import android.net.Uri
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class TrackDeepLinkEventTest : ExampleAppTest() {

    @Test
    fun deepLinkVisitTracksUtmVisited() {
        val uri = "https://shop.example/offers?utm_source=newsletter&utm_campaign=winter"
        DataSenses.trackDeepLinkEvent(Uri.parse(uri))

        val expected = """{"raw_payload":{"uri":"$uri","utm_source":"newsletter","utm_campaign":"winter"},""" +
            """"utm_source":"newsletter","utm_campaign":"winter"}"""
        assertEquals(Json.parseToJsonElement(expected), properties("utm_visited"))
    }
}
