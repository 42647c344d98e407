/*
 * Holds an account's tokens with the access-expiry time in milliseconds, and toString hides every
 * field.
 */
package com.velbero.csj.auth.session

import com.velbero.csj.auth.AuthTokens

public data class StoredAuthSession(
    val accountId: String,
    val tokens: AuthTokens,
    val accessExpiresAtMillis: Long,
) {
    override fun toString(): String = "StoredAuthSession([redacted])"
}
