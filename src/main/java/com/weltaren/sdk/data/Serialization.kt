/*
 * Converts any non-null Kotlin value into a kotlinx JsonElement by recursing through lists, sets,
 * arrays and maps. Anything else falls back to a serializer resolved from the value's runtime
 * class.
 */
package com.weltaren.sdk.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.serializer

fun anyTypeToJsonElement(value: Any): JsonElement {
    return when (value) {
        is Int -> JsonPrimitive(value)
        is Long -> JsonPrimitive(value)
        is Short -> JsonPrimitive(value)
        is Byte -> JsonPrimitive(value)
        is Float -> JsonPrimitive(value)
        is Double -> JsonPrimitive(value)
        is Char -> JsonPrimitive(value.toString())
        is Boolean -> JsonPrimitive(value)
        is String -> JsonPrimitive(value)
        is List<*> -> JsonArray(value.map { anyTypeToJsonElement(it!!) })
        is Set<*> -> JsonArray(value.map { anyTypeToJsonElement(it!!) })
        is Array<*> -> JsonArray(value.map { anyTypeToJsonElement(it!!) })
        is JsonElement -> value
        is Map<*, *> -> buildJsonObject {
            // Keys are stringified with toString, so a map keyed by both 1 and "1" ends up with
            // one entry, and the later value wins.
            value.forEach { (key, value) -> put(key.toString(), anyTypeToJsonElement(value!!)) }
        }
        else -> Json.encodeToJsonElement(serializer(value::class.java), value)
    }
}
