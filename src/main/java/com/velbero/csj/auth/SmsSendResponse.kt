/*
 * Send reply with code expiry and resend wait; captchaRequired defaults false.
 */
package com.velbero.csj.auth

data class SmsSendResponse(
    val expiresIn: Int,
    val resendAfterSeconds: Int,
    val captchaRequired: Boolean = false,
)
