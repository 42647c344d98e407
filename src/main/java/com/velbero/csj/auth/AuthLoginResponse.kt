/*
 * Login result holding account id and tokens; isNewUser defaults to false.
 */
package com.velbero.csj.auth

data class AuthLoginResponse(
    val accountId: String,
    val tokens: AuthTokens,
    val isNewUser: Boolean = false,
)
