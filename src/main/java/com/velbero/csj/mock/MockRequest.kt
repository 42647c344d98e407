/*
 * Holds a mock call's method, URL and parameters, rendering the parameters as JSON object text on
 * each access.
 */
package com.velbero.csj.mock

import kotlinx.serialization.json.JsonObject

internal class MockRequest(
    val method: String,
    val url: String,
    val parameters: Map<String, Any?>
) {
    val parametersJson: String
        get() = requestJson.encodeToString(
            JsonObject.serializer(),
            JsonObject(parameters.mapValues { (_, value) -> value.toJsonValue() })
        )
}
