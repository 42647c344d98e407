/*
 * An outgoing HTTP call for the auth transport; toString hides url, headers and body.
 */
package com.velbero.csj.auth

data class AuthHttpRequest(
    val method: String,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val body: String? = null,
) {
    override fun toString(): String = "AuthHttpRequest(method=$method, content=[redacted])"
}
