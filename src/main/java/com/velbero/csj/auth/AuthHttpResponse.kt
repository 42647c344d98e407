/*
 * A raw HTTP reply with multi-valued headers; toString reveals only the status code.
 */
package com.velbero.csj.auth

data class AuthHttpResponse(
    val statusCode: Int,
    val headers: Map<String, List<String>> = emptyMap(),
    val body: String,
) {
    override fun toString(): String = "AuthHttpResponse(statusCode=$statusCode, content=[redacted])"
}
