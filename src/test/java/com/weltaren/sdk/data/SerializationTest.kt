/*
 * Checks how anyTypeToJsonElement turns Kotlin values into JSON: maps become objects, lists, sets
 * and arrays become arrays, and a null value throws.
 */
package com.weltaren.sdk.data

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class SerializationTest {

    @Test
    fun mapsListsAndPrimitivesKeepTheirJsonShape() {
        // A Char becomes a string, 3L a plain number, and the Int key 7 the text key "7".
        val element = anyTypeToJsonElement(
            mapOf(
                "sku" to "A-1", "count" to 2, "price" to 9.5, "gift" to true, "letter" to 'x',
                "tags" to listOf("new", 3L), "sizes" to setOf(1, 2), "codes" to arrayOf("a"),
                "shipping" to mapOf("days" to 3, "to" to mapOf("city" to "Oslo")),
                7 to "key becomes text",
            )
        )
        val expected = """{"sku":"A-1","count":2,"price":9.5,"gift":true,"letter":"x","tags":["new",3],""" +
            """"sizes":[1,2],"codes":["a"],"shipping":{"days":3,"to":{"city":"Oslo"}},"7":"key becomes text"}"""
        assertEquals(Json.parseToJsonElement(expected), element)
    }

    @Test(expected = NullPointerException::class)
    fun aNullValueThrows() {
        // A null value in the map throws NullPointerException.
        anyTypeToJsonElement(mapOf("missing" to null))
    }
}
