/*
 * Suspend operations for SMS-code authentication, covering the path from sending and verifying a
 * code through login to token refresh and logout, each returning a typed response.
 */
package com.velbero.csj.auth

interface AuthApi {
    suspend fun sendCode(mobile: String, scene: SmsScene, agreementAccepted: Boolean, captchaTicket: String? = null): SmsSendResponse
    suspend fun verifyCode(mobile: String, code: String, scene: SmsScene): SmsVerifyResponse
    suspend fun agreements(): List<AuthAgreement>
    suspend fun login(mobile: String, code: String, agreementAccepted: Boolean, client: AuthClient, agreementVersion: String? = null): AuthLoginResponse
    suspend fun refresh(refreshToken: String): AuthTokens
    suspend fun logout(accessToken: String)
}
