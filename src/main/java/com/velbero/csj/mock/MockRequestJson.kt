/*
 * Turns arbitrary values into kotlinx JSON elements and holds a pretty-printing Json instance.
 */
package com.velbero.csj.mock

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Pretty-printed output, multi-line and indented.
 */
internal val requestJson = Json {
    prettyPrint = true
}

/**
 * Booleans and numbers keep their JSON type. Maps become objects in insertion order, with keys via
 * toString and values converted recursively. Anything else, lists and strings included, becomes a
 * string of toString(): mapOf(1 to listOf(2)) gives {"1": "[2]"}.
 */
internal fun Any?.toJsonValue(): JsonElement =
    when (this) {
        null -> JsonNull
        is Boolean -> JsonPrimitive(this)
        is Number -> JsonPrimitive(this)
        is Map<*, *> -> JsonObject(
            entries
                .associateTo(linkedMapOf()) { (key, value) ->
                    key.toString() to value.toJsonValue()
                },
        )
        else -> JsonPrimitive(toString())
    }
