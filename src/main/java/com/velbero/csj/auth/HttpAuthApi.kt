/*
 * Strict readers for auth JSON responses. Each looks up a member by name, accepts only the exact
 * JSON kind expected, and sends anything else to invalidAuthResponse. Numbers and booleans must be
 * unquoted, so "5" or "true" given as strings are rejected.
 */
package com.velbero.csj.auth

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

private fun JsonObject.requiredObject(name: String): JsonObject =
    this[name] as? JsonObject ?: invalidAuthResponse()

private fun JsonElement.strictIntOrNull(): Int? =
    (this as? JsonPrimitive)?.takeUnless(JsonPrimitive::isString)?.intOrNull

private fun JsonObject.requiredInt(name: String): Int =
    this[name]?.strictIntOrNull() ?: invalidAuthResponse()

private fun JsonObject.requiredLong(name: String): Long =
    (this[name] as? JsonPrimitive)
        ?.takeUnless(JsonPrimitive::isString)
        ?.longOrNull
        ?: invalidAuthResponse()

private fun JsonObject.requiredBoolean(name: String): Boolean =
    optionalBoolean(name) ?: invalidAuthResponse()

private fun JsonObject.optionalBoolean(name: String): Boolean? {
    // A missing key means absent. A key that is present but holds null or a non-boolean is
    // invalid.
    if (!containsKey(name)) return null
    return (this[name] as? JsonPrimitive)
        ?.takeUnless(JsonPrimitive::isString)
        ?.booleanOrNull
        ?: invalidAuthResponse()
}

private fun JsonObject.requiredString(name: String, maxLength: Int): String =
    optionalString(name, maxLength)?.takeIf(String::isNotBlank) ?: invalidAuthResponse()

private fun JsonObject.optionalString(name: String, maxLength: Int): String? {
    val element = this[name] ?: return null
    // An explicit JSON null counts the same as a missing key.
    if (element is JsonNull) return null
    val primitive = element as? JsonPrimitive ?: invalidAuthResponse()
    // Over-long strings are rejected, not truncated.
    if (!primitive.isString || primitive.content.length > maxLength) invalidAuthResponse()
    return primitive.content
}
