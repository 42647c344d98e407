/*
 * Auth tokens whose toString hides both token values.
 */
package com.velbero.csj.auth

data class AuthTokens(
    val accessToken: String,
    val refreshToken: String,
    val tokenType: String,
    val expiresIn: Int
) {
    override fun toString(): String =
        "AuthTokens(accessToken=[redacted], refreshToken=[redacted], tokenType=$tokenType, expiresIn=$expiresIn)"
}
