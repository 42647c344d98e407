/*
 * Verify reply: whether the code matched and whether it was used up.
 */
package com.velbero.csj.auth

data class SmsVerifyResponse(
    val verified: Boolean,
    val codeConsumed: Boolean,
)
